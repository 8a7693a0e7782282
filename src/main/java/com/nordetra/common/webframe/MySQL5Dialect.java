/*
 * Extends Hibernate's MySQL 5 dialect so that JDBC LONGVARCHAR columns map to Hibernate's string
 * type.
 */
package com.nordetra.common.webframe;

import java.sql.Types;

import org.hibernate.Hibernate;

public class MySQL5Dialect extends org.hibernate.dialect.MySQL5Dialect {

    public MySQL5Dialect() {
        super();

        registerHibernateType(Types.LONGVARCHAR, Hibernate.STRING.getName());
    }
}
