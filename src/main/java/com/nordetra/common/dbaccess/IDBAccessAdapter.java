/*
 * Pluggable connection source: DBAccess instantiates the configured class, calls init() once, then
 * calls getConnection() on each open().
 */
package com.nordetra.common.dbaccess;

import com.nordetra.common.config.Config;

import java.sql.Connection;

import org.apache.commons.logging.Log;

public interface IDBAccessAdapter {
	public void init(Log log, Config conf);

	public Connection getConnection();

	public int getActiveConnectionNum();

	public int getIdleConnectionNum();
}
