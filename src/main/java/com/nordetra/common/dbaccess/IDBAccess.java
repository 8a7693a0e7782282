/*
 * Contract for a single-connection database session: open(), plain SQL through query and update,
 * transaction control, and close(), with failures signalled by return values and getErrorCode().
 */
package com.nordetra.common.dbaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public interface IDBAccess {
	public boolean open();

	public boolean close();

	public ResultSet query(String sqlStr);

	public boolean update(String sqlStr);

	public boolean beginTransaction();

	public boolean endTransaction();

	public boolean cancelTransaction();

	public int getActiveConnectionNum();

	public int getIdleConnectionNum();

	public int getUnclosedConnectionNum();

	public int getErrorCode();

	public Connection getConnection();

	public Statement getStatement();

	public ResultSet getResultSet();

}
