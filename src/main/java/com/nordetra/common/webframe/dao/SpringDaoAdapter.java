/*
 * Implements the menu, config and log operations on Spring's HibernateDaoSupport, taking sessions
 * from its session factory. Reads use getSession or the HibernateTemplate, config saves and log
 * inserts use the template, and deletes run as bulk HQL in a transaction of their own through
 * executeHql. Log counts and pages build HQL from the configured log class and bind the given
 * values by position.
 */
package com.nordetra.common.webframe.dao;

import com.nordetra.common.webframe.SysConfigItem;
import com.nordetra.common.webframe.SysLogItem;
import com.nordetra.common.webframe.SysMenuItem;

import java.util.List;

import org.apache.commons.logging.Log;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.util.Assert;

public class SpringDaoAdapter extends HibernateDaoSupport implements ISysDao
{

    protected Log log = null;
    /**
     * Defaults to SysLogItem, so log queries work before setSysLogClass is called.
     */
    protected Class sysLogClass = SysLogItem.class;

    @Override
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
        return getSession().createQuery("FROM SysMenuItem ORDER BY displayOrder DESC,runOrder DESC,id ASC").list();
    }

    @Override
    public List<SysConfigItem> getSysConfigItem()
    {
        return getHibernateTemplate().loadAll(SysConfigItem.class);
    }

    @Override
    public boolean saveConfig(SysConfigItem config)
    {
        getHibernateTemplate().saveOrUpdate(config);
        return true;
    }

    @Override
    public boolean deleteConfig(Integer userId, String key)
    {
        if(userId == null)
        {
            userId = -1;
        }
        int count;
        if(key == null)
        {
            count = executeHql("DELETE FROM SysConfigItem WHERE userId=" + userId);
        }
        else
        {
            // quotes are doubled so the key stays inside the HQL string literal
            count = executeHql("DELETE FROM SysConfigItem WHERE userId=" + userId + " AND key='" + key.replace("'", "''") + "'");
        }
        // executeHql returns -1 only on failure, so deleting zero rows still counts as success.
        return count >= 0;
    }

    @Override
    public boolean addLog(SysLogItem log)
    {
        getHibernateTemplate().save(log);
        return true;
    }

    @Override
    public boolean deleteLog(int id)
    {
        return executeHql("DELETE FROM " + this.sysLogClass.getName() + " WHERE id=" + id) >= 0;
    }

    @Override
    public long getSysLogCount(String query, Object... values)
    {
        return getCount(this.sysLogClass, query, values);
    }

    @Override
    public List<SysLogItem> getSysLogList(int start, int count, String query, Object... values)
    {
        StringBuffer hql = new StringBuffer();
        hql.append("FROM ").append(this.sysLogClass.getName());
        if(query != null)
        {
            hql.append(" ").append(query);
        }
        return createQuery(start, count, hql.toString(), values).list();
    }

    private int executeHql(String hql)
    {
        Session session = this.getSession();
        Transaction tx = session.beginTransaction();
        // Stays -1 when building or running the statement throws; the transaction is then rolled
        // back and the error logged.
        int count = -1;
        try
        {
            Query q = session.createQuery(hql);
            count = q.executeUpdate();
            tx.commit();
        }
        catch(Exception ex)
        {
            tx.rollback();
            this.log.error("excuteHql(hql) hql:" + hql, ex);
        }
        return count;
    }

    /**
     * Counts rows of the given class; for example hql "WHERE type=?" with value 3 runs "SELECT
     * COUNT(*) FROM <class name> WHERE type=?" with 3 bound to the first parameter.
     */
    public long getCount(Class clazz, String hql, Object... values)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT COUNT(*) FROM ").append(clazz.getName());
        if(hql != null)
        {
            sb.append(" ").append(hql);
        }
        return (Long) createQuery(-1, -1, sb.toString(), values).uniqueResult();
    }

    private Query createQuery(int first, int count, String hql, Object... values)
    {
        // Spring's Assert throws IllegalArgumentException for null, empty or blank HQL.
        Assert.hasText(hql);
        Query query = this.getSession().createQuery(hql);
        for(int i = 0; i < values.length; i++)
        {
            query.setParameter(i, values[i]);
        }
        if(count > 0)
        {
            // Paging happens only when count is positive; a negative first becomes 0, and getCount
            // passes -1 and -1 to read without limits.
            query.setFirstResult(first < 0 ? 0 : first).setMaxResults(count);
        }
        return query;
    }
}
