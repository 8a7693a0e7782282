/*
 * Runs the same round trip through the Security singleton with two DAO implementations, after
 * clearing the four security tables. The round trip saves units, a role with permissions and a
 * user, logs in, and deletes a unit the role refers to. It checks that the role keeps its other
 * permission, then deletes everything and checks that all lists are empty.
 */
package com.nordetra.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordetra.common.TestDb;
import com.nordetra.common.security.dao.HibernateDaoAdapter;
import com.nordetra.common.security.dao.ISecurityDao;
import com.nordetra.common.security.dao.SpringDaoAdapter;

import org.hibernate.cfg.Configuration;
import org.junit.Before;
import org.junit.Test;

/**
 * The same round trip through the Hibernate DAO and through the Spring DAO.
 */
public class SecurityDaosTest {

    @Before
    public void reset() throws Exception {
        TestDb.reset("security_unit", "security_role", "security_user", "security_ru");
    }

    private void roundTrip(ISecurityDao dao) {
        Security sec = Security.getInstance();
        // Security is a singleton, so this swaps the DAO on the shared instance.
        sec.setSecurityDao(dao);
        UnitItem unit = new UnitItem();
        unit.setSid("orders");
        unit.setName("Orders");
        assertTrue(sec.saveUnit(unit));
        // Re-read through Security so the role below refers to the unit as Security holds it.
        unit = sec.getUnitBySid("orders");

        UnitItem stock = new UnitItem();
        stock.setSid("stock");
        stock.setName("Stock");
        assertTrue(sec.saveUnit(stock));

        RoleItem role = new RoleItem();
        role.setName("clerk");
        // Permissions are bit flags combined with "|".
        role.addUnit(unit, Security.READ | Security.ADD);
        role.addUnit(sec.getUnitBySid("stock"), Security.READ);
        assertTrue(sec.saveRole(role));

        UserItem user = new UserItem();
        user.setUsername("ann");
        user.setPassword("pw");
        user.addRole(sec.getRoleByName("clerk"));
        assertTrue(sec.saveUser(user, null));

        // Units, roles and users are read again from the DAO before the login is checked.
        sec.reloadUnit();
        sec.reloadRole();
        sec.reloadUser();
        UserItem ann = sec.login("ann", "pw", null);
        assertNotNull(ann);
        assertNull(sec.login("ann", "wrong", null));
        assertEquals(Security.READ | Security.ADD, Security.getPermission(ann, sec.getUnitBySid("orders")));

        // After the stock unit is deleted and the role is saved again, the role must hold only the
        // orders unit, still with READ|ADD.
        sec.deleteUnit(sec.getUnitBySid("stock"));
        RoleItem clerk = sec.getRoleByName("clerk");
        clerk.setDescription("changed");
        assertTrue(sec.saveRole(clerk));
        sec.reloadRole();
        assertEquals(1, sec.getRoleByName("clerk").getUnitMap().size());
        assertEquals(Security.READ | Security.ADD,
                Security.getPermission(sec.getRoleByName("clerk"), sec.getUnitBySid("orders")));

        sec.deleteUser(ann, null);
        sec.deleteRole(sec.getRoleByName("clerk"));
        sec.deleteUnit(sec.getUnitBySid("orders"));
        assertTrue(sec.getUserAll().isEmpty());
        assertTrue(sec.getRoleAll().isEmpty());
        assertTrue(sec.getUnitAll().isEmpty());
    }

    @Test
    public void hibernateDao() {
        roundTrip(new HibernateDaoAdapter());
    }

    @Test
    public void springDao() {
        SpringDaoAdapter dao = new SpringDaoAdapter();
        // SpringDaoAdapter needs a Hibernate SessionFactory, built here from the default Hibernate
        // configuration on the classpath.
        dao.setSessionFactory(new Configuration().configure().buildSessionFactory());
        roundTrip(dao);
    }
}
