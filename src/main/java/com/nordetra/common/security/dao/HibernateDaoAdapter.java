/*
 * Implements the same security DAO contract with Hibernate, mapping UnitItem, RoleItem, userClass
 * instances and RU_Item relation rows. Public methods go through private helpers that take the
 * current session from BaseHibernateUtil, run one query or write, and close the session in a
 * finally block. Writes run in their own transaction and roll back on failure. Failures are
 * logged, not thrown, and the public save and delete methods return true regardless of outcome.
 * init must supply log and userClass before use.
 */
package com.nordetra.common.security.dao;

import com.nordetra.common.BaseHibernateUtil;
import com.nordetra.common.security.RU_Item;
import com.nordetra.common.security.RoleItem;
import com.nordetra.common.security.UnitItem;
import com.nordetra.common.security.UserItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateDaoAdapter implements ISecurityDao{
	protected Log log=null;
	protected Class<? extends UserItem> userClass;
	
	public void init(Log log,Class<? extends UserItem> userClass) {
		this.log=log;
		this.userClass=userClass;
	}
	
	/**
	 * Units come back ordered by id ascending; a failed load yields an empty list, because the
	 * null result is skipped.
	 */
	public List<UnitItem> getUnitItem() {
		List<?> result = loadAll(UnitItem.class,"id",false);
		List<UnitItem> ret=new ArrayList<UnitItem>();
		if(result!=null){
			for(Object obj:result){
				ret.add((UnitItem)obj);
			}
		}
        return ret;
	}

	public List<RoleItem> getRoleItem() {
		List result= loadAll(RoleItem.class);
		List<RoleItem> ret=new ArrayList<RoleItem>();
		if(result!=null){
			for(Object obj:result){
				ret.add((RoleItem)obj);
			}
		}
        return ret;
	}

	public List<? extends UserItem> getUserItem() {
		List result= loadAll(this.userClass);
		List<UserItem> ret=new ArrayList<UserItem>();
		if(result!=null){
			for(Object obj:result){
				ret.add((UserItem)obj);
			}
		}
        return ret;
	}

	/**
	 * The native query returns each row as an Object[] of unit_id and permission; both are turned
	 * into text and parsed into Integer. A null role gives null, and a failed query gives an empty
	 * map.
	 */
	public Map<Integer, Integer> getUnitByRole(RoleItem role) {
		if(role==null) return null;
		StringBuffer sql=new StringBuffer();
		sql.append("SELECT unit_id,permission FROM security_ru WHERE role_id=");
		sql.append(role.getId());
		List l=loadAllAsSql(sql.toString());
		Map<Integer, Integer> r=new HashMap<Integer, Integer>();
		for(Object obj:l==null?new ArrayList():l){
			Object[] tmp=(Object[])obj;
			r.put(new Integer(tmp[0].toString()),new Integer(tmp[1].toString()));
		}
		return r;
	}

	public boolean saveUnit(UnitItem unit) {
		boolean ret = true;
		saveOrUpdate(unit);
		return ret;
	}

	/**
	 * Saves the role, clears its RU_Item rows, reads the id back from security_role by name, then
	 * saves one RU_Item per key of getUnitMap. If the lookup finds nothing or the value cannot be
	 * parsed, the role keeps the id it held after saveOrUpdate.
	 */
	public boolean saveRole(RoleItem role) {
		boolean ret = true;
		saveOrUpdate(role);
		executeHql("DELETE from RU_Item WHERE role_id="+role.getId());
		String sql="SELECT id FROM security_role WHERE name=?";
		List l=loadAllAsSql(sql, role.getName());
		if(l!=null && !l.isEmpty())
		{
			Object o1 = l.get(0);
			try{
				role.setId(Integer.parseInt(o1.toString()));
			}catch(Exception ex)
			{
				
			}
		}
		HashMap map = role.getUnitMap();
		if(map!=null&&!map.isEmpty()){
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				UnitItem ui = (UnitItem)it.next();
				RU_Item item = new RU_Item();
				item.setRoleId(role.getId());
				item.setUnitId(ui.getId());
				item.setPermission((Integer)map.get(ui));
				save(item);
			}
		}
		return ret;
	}

	public boolean saveUser(UserItem user) {
		boolean ret = true;
		saveOrUpdate(user);
		return ret;
	}


	/**
	 * The unit and its relation rows are deleted in two separate transactions; the second binds
	 * the id as positional parameter 0.
	 */
	public boolean deleteUnit(UnitItem unit) {
		boolean ret = true;
		String hql="DELETE UnitItem WHERE id="+unit.getId();
		executeHql(hql);
		executeHql("DELETE RU_Item WHERE unitId=?", unit.getId());
		return ret;
	}

	public boolean deleteRole(RoleItem role) {
		boolean ret = true;
		String hql="DELETE RoleItem WHERE id= "+role.getId();
		executeHql(hql);
		hql="DELETE RU_Item WHERE roleId="+role.getId();
		executeHql(hql);
		return ret;
	}

	public boolean deleteUser(UserItem user){
		boolean ret = true;
		BaseHibernateUtil.delete(user);
		return ret;
	}
	
    /**
     * Runs one HQL bulk update or delete in its own transaction and returns the affected row
     * count, or -1 when it fails and is rolled back.
     */
    private int executeHql(String hql, Object... values)
    {
        Session session = BaseHibernateUtil.currentSession();
        Transaction tx = session.beginTransaction();
        int count= -1;
		try {
			Query q=session.createQuery(hql);
			// Values are bound by position, starting at 0.
			for(int i=0;i<values.length;i++){
				q.setParameter(i, values[i]);
			}
			count=q.executeUpdate();
			tx.commit();
		} catch (Exception ex) {
			tx.rollback();
			log.error("excuteHql(hql) hql:"+hql, ex);
		} finally
        {
            BaseHibernateUtil.closeSession();
        }
        return count;
    }
	
	/**
	 * session.clear() evicts cached entities first, so the query builds new instances. Returns
	 * null on HibernateException.
	 */
	@SuppressWarnings("unchecked")
    private List loadAll(Class clazz)
    {
        List results = null;
        try
        {
            Session session = BaseHibernateUtil.currentSession();
            session.clear();
            Query query = session.createQuery("FROM " + clazz.getName());
            results = query.list();
        }
        catch (HibernateException e)
        {
            log.error("loadAll(\""+clazz.getName()+"\") failed.", e);
        }
        finally
        {
            BaseHibernateUtil.closeSession();
        }
        return results;
    }

	/**
	 * order is concatenated into the query as a property name, and desc selects DESC or ASC.
	 */
	@SuppressWarnings("unchecked")
    private List<?> loadAll(Class clazz,String order,boolean desc)
    {
        List results = null;
        try
        {
            Session session = BaseHibernateUtil.currentSession();
            session.clear();
            Query query = session.createQuery(
            		"FROM " + clazz.getName() +" ORDER BY "+ order + (desc?" DESC":" ASC")
            		);
            results = query.list();
        }
        catch (HibernateException e)
        {
            log.error("loadAll(\""+clazz.getName()+"\") failed.", e);
        }
        finally
        {
            BaseHibernateUtil.closeSession();
        }
        return results;
    }

	/**
	 * Native SQL; params are bound by position from 0, and any exception is logged and yields
	 * null.
	 */
	@SuppressWarnings("unchecked")
    private List loadAllAsSql(String sql, Object... params)
    {
        List results = null;
        
        try
        {
            Session session = BaseHibernateUtil.currentSession();
            session.clear();
            Query query = session.createSQLQuery(sql);
            for(int i=0;i<params.length;i++){
                query.setParameter(i, params[i]);
            }
            results = query.list();
        }
        catch (Exception e)
        {
            log.error("loadAllAsSql(\""+sql +"\") failed.", e);
        }
        finally
        {
            BaseHibernateUtil.closeSession();
        }
        return results;
    }
    
    /**
     * Returns the object on success and null after a rollback; the callers here ignore the result.
     */
    private Object saveOrUpdate(Object o)
    {
        Session session = BaseHibernateUtil.currentSession();
        Transaction tx = session.beginTransaction();
        
        try
        {
            session.clear();
            session.saveOrUpdate(o);
            tx.commit();
            return o;
        }
        catch (HibernateException e)
        {
            tx.rollback();
            log.error("saveOrUpdate(\""+o.toString()+"\") failed.", e);
            return null;
        }
        finally
        {
            BaseHibernateUtil.closeSession();
        }
    }

    /**
     * Inserts the object and returns its generated identifier, or null if the save was rolled
     * back.
     */
    private Object save(Object obj){
    	Object id = null;
        Session session = BaseHibernateUtil.currentSession();
        Transaction tx = session.beginTransaction();
        try
        {
            session.clear();
            id = session.save(obj);
            tx.commit();
        }
        catch (HibernateException e)
        {
            tx.rollback();
            log.error("save(\""+obj.toString()+"\") failed.", e);
        }
        finally
        {
            BaseHibernateUtil.closeSession();
        }
        return id;    
    }
}
