package com.nordetra.common.dbaccess.datatype;

/**
 * Shorthand factories. The one-argument forms default to INTEGER or VARCHAR.
 */
public class DataTypeUtil {
	public static DBAString string(int type, String string) {
		return new DBAString(type, string);
	}

	public static DBAString string(String string) {
		return new DBAString(string);
	}

	public static DBAInteger DBAInteger(int type, Integer integer) {
		return new DBAInteger(type, integer);
	}

	public static DBAInteger DBAInteger(Integer integer) {
		return new DBAInteger(integer);
	}
}
