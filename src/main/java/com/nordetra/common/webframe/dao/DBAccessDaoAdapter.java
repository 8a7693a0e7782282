/*
 * Reads and writes the menu, config and log tables through DBAccess with SQL written here. Each
 * query or update method opens its own DBAccess, runs its statements and closes it, so calls share
 * only the logger from init and the log class. Read failures are logged and become a partial list,
 * a zero count or a null list instead of an exception. init must run before any path that logs,
 * since the log field starts null.
 */
package com.nordetra.common.webframe.dao;

import com.nordetra.common.dbaccess.DBAccess;
import com.nordetra.common.dbaccess.datatype.DataTypeUtil;
import com.nordetra.common.webframe.SysConfigItem;
import com.nordetra.common.webframe.SysLogItem;
import com.nordetra.common.webframe.SysMenuItem;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class DBAccessDaoAdapter implements ISysDao
{

    protected Log log = null;
    /**
     * Class instantiated once per row by getSysLogList, so it must be a SysLogItem type with a
     * public no-argument constructor.
     */
    protected Class sysLogClass = SysLogItem.class;

    public void init(Log log)
    {
        this.log = log;
    }

    public void setSysLogClass(Class sysLogClass)
    {
        this.sysLogClass = sysLogClass;
    }

    @Override
    public List<SysMenuItem> getSysMenuItem()
    {
        DBAccess dba = new DBAccess();
        dba.open();
        // Rows come sorted by display order descending, then run order descending, with ascending
        // id breaking ties, and the returned list keeps that order.
        ResultSet rs = dba.query("SELECT id,parent,name,mrl,param,disporder,runorder,security_units,description FROM sys_menu ORDER BY disporder DESC,runorder DESC,id ASC");
        List<SysMenuItem> v = new ArrayList();
        try
        {
            while(rs != null && rs.next())
            {
                SysMenuItem menu = new SysMenuItem();
                menu.setId(rs.getInt(1));
                // getInt returns 0 for SQL NULL, so the column is checked first to keep a root
                // menu's parent id null.
                menu.setParentId(rs.getObject(2) == null ? null : rs.getInt(2));
                menu.setName(rs.getString(3));
                menu.setMrl(rs.getString(4));
                // param and security_units are parsed by the SysMenuItem setters; an empty
                // security_units string marks the menu as always shown.
                menu.setParam(rs.getString(5));
                menu.setDisplayOrder(rs.getInt(6));
                menu.setRunOrder(rs.getInt(7));
                menu.setSecurity_units(rs.getString(8));
                menu.setDescription(rs.getString(9));
                v.add(menu);
            }
        }
        catch(Exception ex)
        {
            // Menus read before the failure stay in the returned list.
            log.error("Failed loading SysMenuItem from Database.", ex);
        }
        finally
        {
            dba.close();
        }
        return v;
    }

    @Override
    public List<SysConfigItem> getSysConfigItem()
    {
        DBAccess dba = new DBAccess();
        dba.open();
        ResultSet rs = dba.query("SELECT security_user_id,`key`,`value` FROM sys_config");
        List<SysConfigItem> v = new ArrayList();
        try
        {
            while(rs != null && rs.next())
            {
                SysConfigItem cnf = new SysConfigItem();
                cnf.setUserId(rs.getInt(1));
                cnf.setKey(rs.getString(2));
                cnf.setValue(rs.getString(3));
                v.add(cnf);
            }
        }
        catch(Exception ex)
        {
            log.error("Failed loading SysConfigItem from Database.", ex);
        }
        finally
        {
            dba.close();
        }
        return v;
    }

    @Override
    public boolean saveConfig(SysConfigItem config)
    {
        if(config.getUserId() == null)
        {
            // A null user id is stored as -1, and the caller's object is changed to carry that
            // value.
            config.setUserId(-1);
        }
        DBAccess dba = new DBAccess();
        dba.open();
        // Removing any row with the same user and key before inserting makes this a replace, so
        // saving the same pair twice leaves one row rather than two.
        dba.delete("sys_config", "security_user_id=? AND `key`=?", config.getUserId(), DataTypeUtil.string(config.getKey()));
        boolean ret = dba.insert("sys_config", "security_user_id,`key`,value", config.getUserId(), config.getKey(), config.getValue());
        dba.close();
        return ret;
    }

    @Override
    public boolean deleteConfig(Integer userId, String key)
    {
        if(userId == null)
        {
            userId = -1;
        }
        DBAccess dba = new DBAccess();
        dba.open();
        boolean ret;
        // With a key only that entry is removed and the result is true only when a row was
        // deleted; a null key removes every entry of the user and returns the update's own result.
        if(key != null)
        {
            ret = dba.delete("sys_config", "security_user_id=? AND `key`=?", userId, key) > 0;
        }
        else
        {
            ret = dba.update("DELETE FROM sys_config where security_user_id=" + userId);
        }
        dba.close();
        return ret;
    }

    @Override
    public boolean addLog(SysLogItem log)
    {
        DBAccess dba = new DBAccess();
        dba.open();
        try
        {
            return dba.insert("sys_log", "username,ip,ts,description,param,type", DataTypeUtil.string(log.getUserName()), DataTypeUtil.string(log.getIp()), log.getTs(), DataTypeUtil.string(log.getDescription()), DataTypeUtil.string(log.getParam()), log.getType());
        }
        catch(Exception e)
        {
            // Any exception is logged and reported as false; the connection is still closed in
            // finally.
            this.log.error("Failed adding SysLogItem.", e);
        }
        finally
        {
            dba.close();
        }
        return false;
    }

    @Override
    public boolean deleteLog(int logId)
    {
        DBAccess dba = new DBAccess();
        dba.open();
        try
        {
            // An exception here is not logged; the method just returns false.
            return dba.update("DELETE FROM sys_log WHERE id=" + logId);
        }
        catch(Exception e)
        {
        }
        finally
        {
            dba.close();
        }
        return false;
    }

    /**
     * The log rows that the query selects, for the list and the count alike. Query values are refused.
     */
    private String logSql(String select, String query, Object[] values)
    {
        // Bound values are refused before any connection is opened, so callers of this adapter
        // must write their conditions into the query text itself.
        if(values != null && values.length > 0)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        String sql = select + " FROM sys_log";
        if(query != null)
        {
            // The query is the clause that follows FROM, for example a WHERE or ORDER BY part.
            sql += " " + query.toLowerCase();
        }
        return sql;
    }

    @Override
    public long getSysLogCount(String query, Object... values)
    {
        String sql = logSql("SELECT COUNT(*)", query, values);
        DBAccess dba = new DBAccess();
        dba.open();
        try
        {
            ResultSet rs = dba.query(sql);
            rs.next();
            return rs.getLong(1);
        }
        catch(Exception e)
        {
            log.error("Failed counting SysLogItem: " + sql, e);
        }
        finally
        {
            dba.close();
        }
        // Any failure, including a null or empty result set, is logged and counted as 0.
        return 0;
    }

    @Override
    public List<SysLogItem> getSysLogList(int start, int count, String query, Object... values)
    {
        String sql = logSql("SELECT id,username,ts,description,param,type,ip", query, values);
        List<SysLogItem> ret = new ArrayList();
        DBAccess dba = new DBAccess();
        dba.open();
        try
        {
            ResultSet rs = dba.query(sql);
            // A count above 0 gives one page: skip the rows before start, stop after count rows.
            for(int i = 0; count > 0 && i < start && rs.next(); i++)
            {
            }
            // Example: start 20 and count 10 skip 20 rows and read rows 21 to 30; count 0 ignores
            // start and reads every row.
            while((count <= 0 || ret.size() < count) && rs.next())
            {
                // Instantiating the configured class per row lets a SysLogItem subclass be
                // returned.
                SysLogItem item = (SysLogItem) sysLogClass.newInstance();
                item.setId(rs.getInt(1));
                item.setUserName(rs.getString(2));
                item.setTs(rs.getLong(3));
                item.setDescription(rs.getString(4));
                item.setParam(rs.getString(5));
                item.setType(rs.getInt(6));
                item.setIp(rs.getString(7));
                ret.add(item);
            }
        }
        catch(Exception e)
        {
            log.error("Failed loading SysLogItem: " + sql, e);
            // On failure the caller gets null rather than the rows read so far.
            ret = null;
        }
        finally
        {
            dba.close();
        }
        return ret;
    }
}
