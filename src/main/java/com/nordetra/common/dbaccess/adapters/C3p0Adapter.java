package com.nordetra.common.dbaccess.adapters;

import com.nordetra.common.config.Config;
import com.nordetra.common.dbaccess.IDBAccessAdapter;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;

public class C3p0Adapter implements IDBAccessAdapter {
	static ComboPooledDataSource pooled = null;
	static Log log = null;

	public void init(Log log, Config config) {
		C3p0Adapter.log = log;

		// The pool is static and built only once per class loader. Later calls only replace the
		// shared log.
		if (pooled != null)
			return;
		
		try
		{
			try {
				// Copied into system properties before the pool is created so those settings apply
				// to it. If loading fails, c3p0 reads its own classpath c3p0.properties.
				Config c3p0conf = new Config(this.getClass().getResource("/config/c3p0.properties"));
				System.getProperties().putAll(c3p0conf);
			} catch(Exception ex) {
				log.warn("Can not load /config/c3p0.properties, using /c3p0.properties");
			}
			
			pooled = new ComboPooledDataSource();
			// The driver class is set last, so a rejected one still leaves the URL and the user
			// set for the drivers the JDBC DriverManager knows.
			pooled.setJdbcUrl(config.getString("jdbcURL"));
			pooled.setUser(config.getString("username"));
			pooled.setPassword(config.getString("password"));
			pooled.setDriverClass(config.getString("jdbcDriver"));
			
		} catch(PropertyVetoException ex) {
			log.error("[C3p0Adapter] init() : set Property failed,bad property value! (" + ex.getMessage() + ")");
		}
	}
	
	public int getIdleConnectionNum() {
		try {
			// Returns -1 when the count cannot be read, so callers must treat negative values as
			// unknown.
			return pooled.getNumIdleConnectionsDefaultUser();
		} catch (SQLException e) {
			log.error("[C3p0Adapter] getIdleConnectionNum() : getNumIdleConnectionsDefaultUser failed. (" + e.getMessage() + ")");
			return -1;
		} 
	}

	public Connection getConnection() {
		try {
			// Returns null instead of throwing, so callers must check the result.
			return pooled.getConnection();
		} catch (SQLException e) {
			log.error("[C3p0Adapter] getConnection() : Can not get Connection from C3P0 Poll. ErrCode[" + e.getErrorCode() + "], PooledDataSource.getConnection failed: " + e.getMessage());
			return null;
		}
	}

	public int getActiveConnectionNum() {
		try {
			return pooled.getNumBusyConnectionsDefaultUser();
		} catch (Exception e) {
			log.error("[C3p0Adapter] getActiveConnectionNum() : getNumBusyConnectionsDefaultUser failed. (" + e.getMessage() + ")");
			return -1;
		}
	}
}
