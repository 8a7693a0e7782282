/*
 * Implements the same menu, config and log operations through BaseHibernateUtil. Menu and config
 * reads and writes go through its helper methods, while log counts and lists build HQL from the
 * configured log class, run it on the thread's current session and close that session in finally.
 * Config deletes by user and key are sent as literal HQL.
 */
package com.nordetra.common.webframe.dao;

import com.nordetra.common.BaseHibernateUtil;
import com.nordetra.common.webframe.SysConfigItem;
import com.nordetra.common.webframe.SysLogItem;
import com.nordetra.common.webframe.SysMenuItem;

import java.util.List;

import org.apache.commons.logging.Log;
import org.hibernate.Query;
import org.hibernate.Session;

public class HibernateDaoAdapter implements ISysDao
{

    protected Log log = null;
    /**
     * Starts null, so setSysLogClass must be called before log counts or lists, whose HQL is built
     * from this class name.
     */
    protected Class sysLogClass = null;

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
        return BaseHibernateUtil.load("FROM SysMenuItem ORDER BY displayOrder DESC,runOrder DESC,id ASC");
    }

    @Override
    public List<SysConfigItem> getSysConfigItem()
    {
        return BaseHibernateUtil.load(SysConfigItem.class);
    }

    @Override
    public boolean saveConfig(SysConfigItem config)
    {
        BaseHibernateUtil.saveOrUpdate(config);
        // Returns true whenever the helper call returns; the result carries no failure.
        return true;
    }

    @Override
    public boolean deleteConfig(Integer userId, String key)
    {
        if(userId == null)
        {
            userId = -1;
        }
        if(key == null)
        {
            // A null key deletes every config entry of the user, with -1 standing for a null user
            // id.
            BaseHibernateUtil.excuteHql("DELETE FROM SysConfigItem WHERE userId=" + userId);
        }
        else
        {
            // quotes are doubled so the key stays inside the HQL string literal
            BaseHibernateUtil.excuteHql("DELETE FROM SysConfigItem WHERE userId=" + userId + " AND key='" + key.replace("'", "''") + "'");
        }
        return true;
    }

    @Override
    public boolean addLog(SysLogItem log)
    {
        BaseHibernateUtil.save(log);
        return true;
    }

    @Override
    public boolean deleteLog(int logId)
    {
        BaseHibernateUtil.excuteHql("DELETE FROM " + (sysLogClass == null ? null : sysLogClass.getName()) + " WHERE id=" + logId);
        return true;
    }

    @Override
    public long getSysLogCount(String query, Object... values)
    {
        try
        {
            return (Long) createQuery(-1, -1, "SELECT COUNT(*) " + logHql(query), values).uniqueResult();
        }
        finally
        {
            // The thread's session used by the query is closed even when the query throws, and the
            // exception still propagates.
            BaseHibernateUtil.closeSession();
        }
    }

    @Override
    public List<SysLogItem> getSysLogList(int start, int count, String query, Object... values)
    {
        try
        {
            return createQuery(start, count, logHql(query), values).list();
        }
        finally
        {
            BaseHibernateUtil.closeSession();
        }
    }

    private String logHql(String query)
    {
        return "FROM " + sysLogClass.getName() + (query == null ? "" : " " + query);
    }

    /**
     * Binds the values in order on the thread's session, as the Spring DAO does on its own.
     */
    private Query createQuery(int first, int count, String hql, Object... values)
    {
        Session session = BaseHibernateUtil.currentSession();
        // Clearing detaches entities held from earlier work on this session, so the returned log
        // items are new instances rather than ones already cached there.
        session.clear();
        Query query = session.createQuery(hql);
        for(int i = 0; i < values.length; i++)
        {
            query.setParameter(i, values[i]);
        }
        if(count > 0)
        {
            // Paging applies only when count is positive; a negative start is read as 0, so start
            // -1 with count 10 returns the first 10 rows.
            query.setFirstResult(first < 0 ? 0 : first).setMaxResults(count);
        }
        return query;
    }
}
