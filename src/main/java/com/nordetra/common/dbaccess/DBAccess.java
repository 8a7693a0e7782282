/*
 * Wraps one JDBC connection with a reusable statement and at most one open result set, taken from
 * an adapter class named in a properties config. open() builds the adapter once per instance, gets
 * a connection from it and creates the statement. The plain query/update methods and the prepared
 * helpers (insert, delete, update with arguments, count) all run on that one connection, so they
 * join any transaction begun with beginTransaction(). Failures are reported by returning false,
 * null or 0, logging, and recording a code read through getErrorCode(). Each open() is meant to be
 * paired with close(), which releases everything and resets the fields.
 */
package com.nordetra.common.dbaccess;

import com.nordetra.common.config.Config;
import com.nordetra.common.dbaccess.datatype.IDBAObject;

import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBAccess implements IDBAccess {
	private static final String	LOGGER_NAME			= "nordetra-common";

	/**
	 * Added to a vendor SQLException error code to keep it apart from the small codes below, so a
	 * vendor code of 1234 is stored as 11234.
	 */
	public static final int		ERR_OFFSET_VENDOR	= 10000;

	/**
	 * The codes below are written into lastErrorCode by the matching failure paths in the
	 * constructors, open() and the SQL methods.
	 */
	public static final int		ERR_ADAPTER_ILLEGAL	= 1;
	public static final int		ERR_CONFIGFILE_NOTFOUND	= 2;
	public static final int		ERR_CONNECTION_OPEN	= 3;
	public static final int		ERR_CONNECTION_NULL	= 4;

	private Connection			conn				= null;
	private Statement			stmt				= null;
	private ResultSet			rs					= null;
	private IDBAccessAdapter	iDbaAdapter			= null;

	/**
	 * Shared by all instances: each successful open() adds one and the close() after it removes
	 * one, even if closing fails.
	 */
	private static final AtomicInteger	unclosedConnectionNum	= new AtomicInteger();

	/**
	 * Holds the last failure code. It starts at -1 and is only written on failure, so a later
	 * success does not clear an earlier code.
	 */
	private int					lastErrorCode		= -1;

	private static Log			log					= LogFactory.getLog(LOGGER_NAME);
	private Config				config				= null;

	public DBAccess() {
		// Looks up DBAccess.properties at the classpath root and hands the result to the URL
		// constructor.
		this(DBAccess.class.getResource("/DBAccess.properties"));
	}

	public DBAccess(String fileName) {
		try {
			config = new Config(fileName);
		} catch (Exception e) {
			// The instance is still built with config left null. A later open() then fails on
			// config and reports ERR_CONFIGFILE_NOTFOUND.
			lastErrorCode = ERR_CONFIGFILE_NOTFOUND;
			log.error("open() : "
					+ "config file not found. please check config file : "
					+ fileName + ". (" + e.getMessage() + ")");
		}
	}

	public DBAccess(URL fileName) {
		try {
			config = new Config(fileName);
		} catch (Exception e) {
			lastErrorCode = ERR_CONFIGFILE_NOTFOUND;
			log.error("open() : "
					+ "config file not found. please check config file : "
					+ fileName + ". (" + e.getMessage() + ")");
		}
	}

	public boolean update(String sqlStr) {
		try {
			// Closing the held result set first keeps at most one open, so a ResultSet returned by
			// an earlier query() can no longer be used after this.
			if (this.rs != null) {
				this.rs.close();
				this.rs = null;
			}
			// Runs on the statement from open(). Before open() or after close(), stmt is null and
			// the resulting exception lands in the generic catch as ERR_CONNECTION_NULL.
			this.stmt.executeUpdate(sqlStr);

			if (log.isDebugEnabled())
				log.debug("DBAccess - update : update success : " + sqlStr);

			return true;
		} catch (SQLException e) {
			StringBuffer sb = new StringBuffer("update() : ");
			sb.append(e.getMessage());
			sb.append(" [ErrorCode : ");
			sb.append(e.getErrorCode());
			sb.append(" ]");

			log.error(sb);
			lastErrorCode = ERR_OFFSET_VENDOR + e.getErrorCode();

			log.error(sb, e);
			return false;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("update() : ");
			sb.append("Connection is null. (");
			sb.append(e.getMessage());
			sb.append(")");

			lastErrorCode = ERR_CONNECTION_NULL;

			log.error(sb, e);
			return false;
		}
	}

	/**
	 * The returned set is the same one getResultSet() exposes. It stays open until the next
	 * query(), update(String) or close().
	 */
	public ResultSet query(String sqlStr) {
		try {
			if (this.rs != null) {
				this.rs.close();
				this.rs = null;
			}
			this.rs = this.stmt.executeQuery(sqlStr);

			if (log.isDebugEnabled())
				log.debug("DBAccess - query : query success : " + sqlStr);

			return this.rs;
		} catch (SQLException e) {
			StringBuffer sb = new StringBuffer("query() : ");
			sb.append(e.getMessage());
			sb.append(" [ErrorCode : ");
			sb.append(e.getErrorCode());
			sb.append(" ]");

			lastErrorCode = ERR_OFFSET_VENDOR + e.getErrorCode();

			log.error(sb, e);
			return null;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("query() : ");
			sb.append("Connection is null. (");
			sb.append(e.getMessage());
			sb.append(")");

			lastErrorCode = ERR_CONNECTION_NULL;

			log.error(sb, e);
			return null;
		}
	}

	public boolean insert(String db, String fields, Object... args) {
		StringBuilder sb = new StringBuilder();
		// The table and column list go into the SQL text unchanged and only the values are bound.
		// With fields "a,b,c" and three args, the text is INSERT INTO t(a,b,c) VALUES(?,?,?).
		sb.append("INSERT INTO ").append(db).append("(").append(fields).append(") VALUES(");

		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		sb.append(')');

		PreparedStatement ps = null;
		try {
			ps = this.conn.prepareStatement(sb.toString());
			this.setParameters(ps, args);

			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("insert() : " + e.getMessage() + " [ErrorCode : " + e.getErrorCode() + "]", e);
			return false;
		} finally {
			// Errors from closing are swallowed so they cannot replace the method's result.
			try {
				ps.close();
			} catch (Exception e) {

			}
		}
	}

	public int delete(String db, String where, Object... args) {
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ").append(db);
		// With a null where, every row of the table is deleted. Placeholders in where are filled
		// from args in order.
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}

		PreparedStatement ps = null;
		try {
			ps = this.conn.prepareStatement(sb.toString());
			this.setParameters(ps, args);

			// Returns the affected row count, which is 0 both when nothing matched and on
			// SQLException.
			return ps.executeUpdate();
		} catch (SQLException e) {
			log.error("delete() : " + e.getMessage() + " [ErrorCode : " + e.getErrorCode() + "]", e);
			return 0;
		} finally {
			try {
				ps.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * A call with only a SQL string resolves to the boolean update(String) overload, because Java
	 * prefers the non-varargs method. This one runs only when arguments or an explicit array are
	 * passed.
	 */
	public int update(String update, Object... args) {
		PreparedStatement ps = null;
		try {
			ps = this.conn.prepareStatement(update);
			this.setParameters(ps, args);

			return ps.executeUpdate();
		} catch (SQLException e) {
			log.error("update() : " + e.getMessage() + " [ErrorCode : " + e.getErrorCode() + "]", e);
			return 0;
		} finally {
			try {
				ps.close();
			} catch (Exception e) {

			}
		}
	}

	public int count(String db, String where, Object... args) {
		StringBuilder sb = new StringBuilder();
		// For example, where "status = ?" with arg "open" becomes SELECT count(1) FROM t WHERE
		// status = ?, with the value bound.
		sb.append("SELECT count(1) FROM ").append(db);
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}
		PreparedStatement ps = null;
		try {
			ps = this.conn.prepareStatement(sb.toString());
			this.setParameters(ps, args);

			int ret = 0;
			ResultSet rrs = ps.executeQuery();
			// The first column of the first row is the count. The method returns 0 if no row comes
			// back or on SQLException.
			if (rrs.next()) {
				ret = rrs.getInt(1);
			}
			rrs.close();
			return ret;
		} catch (SQLException e) {
			log.error("count() : " + e.getMessage() + " [ErrorCode : " + e.getErrorCode() + "]", e);
			return 0;
		} finally {
			try {
				ps.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Binds args to 1-based JDBC positions, so args[0] fills the first ?. A null array binds
	 * nothing, and a null element goes to setObject.
	 */
	private void setParameters(PreparedStatement ps, Object... args) throws SQLException {
		if (args == null) {
			return;
		}
		for (int i = 1; i <= args.length; i++) {
			Object obj = args[i - 1];
			// IDBAObject wrappers carry an explicit SQL type and are checked first. The Date and
			// Time checks match java.sql types only, so a java.util.Date falls through to
			// setObject.
			if (obj instanceof IDBAObject) {
				IDBAObject dbao = (IDBAObject) obj;
				ps.setObject(i, dbao.getRawObject(), dbao.getSqlType());
			} else if (obj instanceof String) {
				ps.setString(i, (String) obj);
			} else if (obj instanceof Integer) {
				ps.setInt(i, (Integer) obj);
			} else if (obj instanceof Long) {
				ps.setLong(i, (Long) obj);
			} else if (obj instanceof Float) {
				ps.setFloat(i, (Float) obj);
			} else if (obj instanceof Double) {
				ps.setDouble(i, (Double) obj);
			} else if (obj instanceof Date) {
				ps.setDate(i, (Date) obj);
			} else if (obj instanceof Time) {
				ps.setTime(i, (Time) obj);
			} else {
				ps.setObject(i, obj);
			}
		}
		ps.addBatch();
	}

	public boolean beginTransaction() {
		try {
			// With auto-commit off, every later statement on this connection, plain or prepared,
			// belongs to one transaction until endTransaction() or cancelTransaction().
			this.conn.setAutoCommit(false);

			if (log.isDebugEnabled())
				log.debug("DBAccess - beginTransaction : Transaction begin success");

			return true;
		} catch (SQLException e) {
			StringBuffer sb = new StringBuffer("beginTransaction() : ");
			sb.append(e.getMessage());
			sb.append(" [ErrorCode : ");
			sb.append(e.getErrorCode());
			sb.append(" ]");

			lastErrorCode = ERR_OFFSET_VENDOR + e.getErrorCode();

			log.error(sb, e);
			return false;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("beginTransaction() : ");
			sb.append("Connection is null. (");
			sb.append(e.getMessage());
			sb.append(")");

			lastErrorCode = ERR_CONNECTION_NULL;

			log.error(sb, e);
			return false;
		}
	}

	public boolean cancelTransaction() {
		try {
			// Rollback must come before re-enabling auto-commit, because JDBC commits a pending
			// transaction when setAutoCommit(true) changes the mode.
			this.conn.rollback();
			this.conn.setAutoCommit(true);

			log.debug("DBAccess - cancelTransaction : Transaction cancel success");

			return true;
		} catch (SQLException e) {
			StringBuffer sb = new StringBuffer("cancelTransaction() : ");
			sb.append(e.getMessage());
			sb.append(" [ErrorCode : ");
			sb.append(e.getErrorCode());
			sb.append(" ]");

			lastErrorCode = ERR_OFFSET_VENDOR + e.getErrorCode();

			log.error(sb, e);
			return false;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("cancelTransaction() : ");
			sb.append("Connection is null. (");
			sb.append(e.getMessage());
			sb.append(")");

			lastErrorCode = ERR_CONNECTION_NULL;

			log.error(sb, e);
			return false;
		}
	}

	public boolean endTransaction() {
		try {
			// Commits first, then returns to auto-commit so later statements commit one by one, as
			// they do after open().
			this.conn.commit();
			this.conn.setAutoCommit(true);

			log.debug("DBAccess - endTransaction : Transaction end success");

			return true;
		} catch (SQLException e) {
			StringBuffer sb = new StringBuffer("endTransaction() : ");
			sb.append(e.getMessage());
			sb.append(" [ErrorCode : ");
			sb.append(e.getErrorCode());
			sb.append(" ]");

			lastErrorCode = ERR_OFFSET_VENDOR + e.getErrorCode();

			log.error(sb, e);
			return false;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("endTransaction() : ");
			sb.append("Connection is null. (");
			sb.append(e.getMessage());
			sb.append(")");

			lastErrorCode = ERR_CONNECTION_NULL;

			log.error(sb, e);
			return false;
		}
	}

	public int getActiveConnectionNum() {
		// Delegates to the adapter, which exists only after open() has created it; before that,
		// iDbaAdapter is null.
		return this.iDbaAdapter.getActiveConnectionNum();
	}

	public int getIdleConnectionNum() {
		return this.iDbaAdapter.getIdleConnectionNum();
	}

	public int getUnclosedConnectionNum() {
		// Process-wide count across all instances, not a figure for this instance's connection.
		return unclosedConnectionNum.get();
	}

	public Connection getConnection() {
		return this.conn;
	}

	public int getErrorCode() {
		return this.lastErrorCode;
	}

	public ResultSet getResultSet() {
		return this.rs;
	}

	public Statement getStatement() {
		return this.stmt;
	}

	public boolean open() {
		// The adapter is created once per instance and is reused by later open() calls after
		// close().
		if (this.iDbaAdapter == null) {
			String adapter = null;
			try {
				// set a default jdbc driver
				if (config.getString("jdbcDriver") == null) {
					config.setProperty("jdbcDriver", "com.mysql.jdbc.Driver");
				}

				// The jdbcDriver default is written into config before init(), so the adapter sees
				// it. AdapterClass falls back to the JdbcAdapter class.
				adapter = config.getString("AdapterClass", "com.nordetra.common.dbaccess.adapters.JdbcAdapter");

				// newInstance() needs a public no-argument constructor. A missing class or a
				// failing construction maps to ERR_ADAPTER_ILLEGAL below.
				this.iDbaAdapter = (IDBAccessAdapter) Class.forName(adapter).newInstance();
				this.iDbaAdapter.init(log, config);

				if (log.isDebugEnabled()) {
					log.debug("DBAccess - open : database open success with adapter : " + adapter);
					log.debug("DBAccess - open : jdbcDriver : " + config.getString("jdbcDriver"));
				}
			} catch (ClassNotFoundException e) {
				lastErrorCode = ERR_ADAPTER_ILLEGAL;

				log.error("open() : adapter can not be found[" + adapter + "]. ("
						+ e.getMessage() + ")");

				return false;
			} catch (InstantiationException e) {
				lastErrorCode = ERR_ADAPTER_ILLEGAL;

				log.error("open() : adapter does not valid DBAccess Adapter["
						+ adapter + "]. (" + e.getMessage() + ")");

				return false;
			} catch (IllegalAccessException e) {
				lastErrorCode = ERR_ADAPTER_ILLEGAL;

				log.error("open() : adapter does not valid DBAccess Adapter["
						+ adapter + "]. (" + e.getMessage() + ")");

				return false;
			} catch (Exception e) {
				// Any other failure in this block, including a null config left by a failed
				// constructor, is reported as ERR_CONFIGFILE_NOTFOUND.
				lastErrorCode = ERR_CONFIGFILE_NOTFOUND;

				log.error("open() : "
						+ "config file not found. please check config file : DBAccess.properties. ("
						+ e.getMessage() + ")");

				return false;
			}
		}

		// A null connection fails open() with ERR_CONNECTION_OPEN and leaves stmt null, so close()
		// will not count it off.
		this.conn = this.iDbaAdapter.getConnection();

		if (this.conn == null) {
			log.error("open() : getConnection"
					+ " from adapter failed! Connection is null.");

			lastErrorCode = ERR_CONNECTION_OPEN;

			return false;
		}

		try {
			// Forces auto-commit on, so each open() starts outside a transaction whatever mode the
			// adapter's connection had.
			conn.setAutoCommit(true);

			this.stmt = this.conn.createStatement();

			// Counted only after the statement exists, matching close(), which counts off only
			// when stmt is set.
			unclosedConnectionNum.incrementAndGet();

			if (log.isDebugEnabled()) {
				log.debug("DBAccess - open : connection open success , unclosed connections : "
						+ unclosedConnectionNum + " , active connections : " + unclosedConnectionNum);
			}

			return true;
		} catch (SQLException e) {
			StringBuffer sb = new StringBuffer("open() : ");
			sb.append("setAutoCommit(true) failed! ,");
			sb.append(e.getMessage());
			sb.append(" [ErrorCode : ");
			sb.append(e.getErrorCode());
			sb.append(" ]");

			lastErrorCode = ERR_CONNECTION_OPEN;

			log.error(sb, e);
			return false;
		}
	}

	public boolean close() {
		// Only a connection that open() counted is counted off, once: a close after a failed
		// open() or a second close leaves the counter alone.
		if (this.stmt != null)
			unclosedConnectionNum.decrementAndGet();
		try {
			// Closes in reverse order of creation: result set, then statement, then connection.
			if (this.rs != null)
				this.rs.close();

			if (this.stmt != null)
				this.stmt.close();

			if (this.conn != null)
				this.conn.close();

			if (log.isDebugEnabled())
				log.debug("DBAccess - close : connection close success , unclosed connections : "
						+ unclosedConnectionNum + " , active connections : "
						+ unclosedConnectionNum);

			return true;
		} catch (SQLException e) {
			StringBuffer sb = new StringBuffer("close() : ");
			sb.append(e.getMessage());
			sb.append(" [ErrorCode : ");
			sb.append(e.getErrorCode());
			sb.append(" ]");

			lastErrorCode = ERR_OFFSET_VENDOR + e.getErrorCode();

			log.error(sb, e);
			return false;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("close() : ");
			sb.append("Connection is null. (");
			sb.append(e.getMessage());
			sb.append(")");

			lastErrorCode = ERR_CONNECTION_NULL;

			log.error(sb, e);
			return false;
		} finally {
			// The connection goes back even when closing the result set or statement failed.
			try {
				if (this.conn != null && !this.conn.isClosed())
					this.conn.close();
			} catch (SQLException e) {
				log.error("close() : connection close failed. (" + e.getMessage() + ")", e);
			}
			// Clearing the fields makes a repeated close() leave the counter alone, and lets
			// open() start again with the kept adapter.
			this.rs = null;
			this.stmt = null;
			this.conn = null;
		}
	}
}
