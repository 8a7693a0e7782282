package com.nordetra.common.dbaccess.datatype;

/**
 * Pairs an Integer with a java.sql.Types code, which defaults to INTEGER.
 */
public class DBAInteger implements IDBAObject {
	private Integer obj;
	private int type;

	public DBAInteger(Integer obj) {
		this(java.sql.Types.INTEGER, obj);
	}

	public DBAInteger(int type, Integer obj) {
		this.type = type;
		this.obj = obj;
	}

	public int getSqlType() {
		return type;

	}

	public Object getRawObject() {
		return obj;
	}

}
