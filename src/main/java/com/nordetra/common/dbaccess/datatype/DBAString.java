package com.nordetra.common.dbaccess.datatype;

/**
 * Pairs a String with a java.sql.Types code, which defaults to VARCHAR.
 */
public class DBAString implements IDBAObject {
	private String obj;
	private int type;

	public DBAString(String str) {
		this(java.sql.Types.VARCHAR, str);
	}

	public DBAString(int type, String str) {
		this.type = type;
		this.obj = str;
	}

	public int getSqlType() {
		return type;
		
	}

	public Object getRawObject() {
		return obj;
	}

}
