package com.nordetra.common.dbaccess.adapters;

import com.nordetra.common.config.Config;
import com.nordetra.common.dbaccess.IDBAccessAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.logging.Log;

public class DbcpAdapter implements IDBAccessAdapter {
	private static Log log;
	private static BasicDataSource bds = null;

	/**
	 * 用DBCP做数据库连接池。
	 * 
	 * @param config
	 *            需要jdbcDriver,username,password,jdbcURL
	 */
	public void init(Log log, Config config) {
		DbcpAdapter.log = log;

		// The pool is static and built only once per class loader, as in C3p0Adapter. Later calls
		// only replace the shared log.
		if (bds != null)
			return;

		Config dbcpcnf = null;
		// A missing or unreadable file leaves dbcpcnf null. The factory then gets empty
		// Properties, so DBCP defaults apply.
		try {
			dbcpcnf = new Config(this.getClass().getResource(
					"/config/dbcp.properties"));
		} catch (Exception e) {
			log.warn("Can not load /config/dbcp.properties. using default settings");
		}

		try {
			bds = (BasicDataSource) BasicDataSourceFactory
					.createDataSource(dbcpcnf != null ? dbcpcnf : new Properties());
		} catch (Exception e) {
			log.error("[DbcpAdapter] init() : create Data Source failed!("
					+ e.getMessage() + ")");
		}
		// Applied after the factory, so these connection settings override any of the same keys in
		// dbcp.properties.
		bds.setDriverClassName(config.getString("jdbcDriver"));
		bds.setUsername(config.getString("username"));
		bds.setPassword(config.getString("password"));
		bds.setUrl(config.getString("jdbcURL"));
	}

	public int getIdleConnectionNum() {
		return bds.getNumIdle();
	}

	public Connection getConnection() {
		try {
			// Returns null on failure instead of throwing.
			return bds.getConnection();
		} catch (SQLException e) {
			log.error("[DbcpAdapter] getConnection() : Can not getConnection from DbcpDataSource. ErrCode["
					+ e.getErrorCode()
					+ "], BasicDataSource.getConnection failed : " + e.getMessage());
			return null;
		}
	}

	public int getActiveConnectionNum() {
		return bds.getNumActive();
	}
}
