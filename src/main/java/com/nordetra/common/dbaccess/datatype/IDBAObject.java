package com.nordetra.common.dbaccess.datatype;

public interface IDBAObject {
	// getSqlType() returns one of the java.sql.Types constants
	
	public int getSqlType();
	/**
	 * The value to bind. The shown implementations return null if given null.
	 */
	public Object getRawObject();
}
