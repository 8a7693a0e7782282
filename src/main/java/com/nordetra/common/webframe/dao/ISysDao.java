/*
 * Declares the storage operations for menus, per-user config entries and log records that the
 * DBAccess, Hibernate and Spring adapters implement. init supplies the logger, and setSysLogClass
 * selects the log record class that log queries read and delete.
 */
package com.nordetra.common.webframe.dao;

import com.nordetra.common.webframe.SysConfigItem;
import com.nordetra.common.webframe.SysLogItem;
import com.nordetra.common.webframe.SysMenuItem;

import java.util.List;

import org.apache.commons.logging.Log;

public interface ISysDao {

    public void init(Log log);

    public void setSysLogClass(Class sysLogClass);

    public List<SysMenuItem> getSysMenuItem();

    public List<SysConfigItem> getSysConfigItem();

    public boolean saveConfig(SysConfigItem config);

    public boolean deleteConfig(Integer userId, String key);

    public boolean addLog(SysLogItem log);

    public boolean deleteLog(int logId);

    public long getSysLogCount(String query, Object... values);

    public List<SysLogItem> getSysLogList(int start, int count, String query, Object... values);
}
