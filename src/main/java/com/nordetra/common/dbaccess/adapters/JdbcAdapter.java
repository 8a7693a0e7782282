package com.nordetra.common.dbaccess.adapters;

import com.nordetra.common.config.Config;
import com.nordetra.common.dbaccess.IDBAccessAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.logging.Log;

/**
 * Opens a new DriverManager connection on every call. Nothing is pooled, so the idle and active
 * counts are always -1.
 */
public class JdbcAdapter implements IDBAccessAdapter {
	private static Log log;
	private static Config config;

	public void init(Log log, Config config) {
		JdbcAdapter.log = log;
		JdbcAdapter.config = config;

		try {
			// Loads the driver class so it can register with DriverManager. A missing class is
			// only logged.
			Class.forName(config.getString("jdbcDriver"));
		} catch (ClassNotFoundException e) {
			log.error("[JdbcAdapter] init() : JDBC driver not found : "
					+ config.getString("jdbcDriver") + ". (" + e.getMessage()
					+ ")");
		}
	}

	public int getIdleConnectionNum() {
		return -1;
	}

	/**
	 * Returns null when the connection cannot be opened.
	 */
	public Connection getConnection() {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(config.getString("jdbcURL"),
					config.getString("username"), config.getString("password"));
		} catch (SQLException e) {
			log.error("[JdbcAdapter] getConnection() : Can not connect to "
					+ config.getString("jdbcURL") + ". ErrCode["
					+ e.getErrorCode()
					+ "], DriverManager.getConnection failed : "
					+ e.getMessage());
		}
		return conn;
	}

	public int getActiveConnectionNum() {
		return -1;
	}
}
