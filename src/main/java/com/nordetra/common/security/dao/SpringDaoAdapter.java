/*
 * Implements the security DAO contract on Spring's HibernateDaoSupport. Saves, deletes of users
 * and the plain loadAll go through getHibernateTemplate, while bulk HQL, ordered loads and native
 * SQL use getSession directly with no transaction or close of their own. It maps the same entities
 * as the plain Hibernate adapter, and failures in the session-based helpers are logged and become
 * null or -1. A session factory or template must be set on the base class, and init must supply
 * log and userClass, before use.
 */
package com.nordetra.common.security.dao;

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
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SpringDaoAdapter extends HibernateDaoSupport implements ISecurityDao  {
	Log log;
	Class<? extends UserItem> userClass;
	
	public void init(Log log,Class<? extends UserItem> userClass) {
		this.log=log;
		this.userClass=userClass;
	}
	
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
		getHibernateTemplate().saveOrUpdate(unit);
		return ret;
	}

	/**
	 * The id is not read back by name here; the RU_Item rows use whatever id the role holds after
	 * saveOrUpdate.
	 */
	public boolean saveRole(RoleItem role) {
		boolean ret = true;
		getHibernateTemplate().saveOrUpdate(role);
		//delete the role's existing unit relations
		executeHql("DELETE from RU_Item WHERE role_id="+role.getId());
		HashMap map = role.getUnitMap();
		if(map!=null&&!map.isEmpty()){
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				UnitItem ui = (UnitItem)it.next();
				RU_Item item = new RU_Item();
				item.setRoleId(role.getId());
				item.setUnitId(ui.getId());
				item.setPermission((Integer)map.get(ui));
				getHibernateTemplate().save(item);
			}
		}
		return ret;
	}

	public boolean saveUser(UserItem user) {
		boolean ret = true;
		getHibernateTemplate().saveOrUpdate(user);
		return ret;
	}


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

	/**
	 * An exception from HibernateTemplate.delete propagates, so true is returned only after the
	 * delete call completes.
	 */
	public boolean deleteUser(UserItem user){
		getHibernateTemplate().delete(user);
		boolean ret = true;
		return ret;
	}
	
    /**
     * Returns the affected row count, or -1 after logging an exception; it starts no transaction
     * itself.
     */
    private int executeHql(String hql, Object... values)
    {
        Session session = this.getSession();
        int count= -1;
		try {
			Query q=session.createQuery(hql);
			// Values are bound by position, starting at 0.
			for(int i=0;i<values.length;i++){
				q.setParameter(i, values[i]);
			}
			count=q.executeUpdate();
		} catch (Exception ex) {
			log.error("excuteHql(hql) hql:"+hql, ex);
		}
        return count;
    }
	
	/**
	 * Delegates to HibernateTemplate.loadAll; unlike the other helpers it neither clears the
	 * session nor catches exceptions.
	 */
	@SuppressWarnings("unchecked")
    private List loadAll(Class clazz)
    {
        return this.getHibernateTemplate().loadAll(clazz);
    }

	/**
	 * ORDER BY is built from order and desc; any exception is logged and null returned.
	 */
	@SuppressWarnings("unchecked")
    private List<?> loadAll(Class clazz,String order,boolean desc)
    {
        List results = null;
        try
        {
            Session session = this.getSession();
            session.clear();
            Query query = session.createQuery(
            		"FROM " + clazz.getName() +" ORDER BY "+ order + (desc?" DESC":" ASC")
            		);
            results = query.list();
        }
        catch (Exception e)
        {
            log.error("loadAll(\""+clazz.getName()+"\") failed.", e);
        }
        return results;
    }

	/**
	 * Takes no parameters, so the caller builds the full statement text.
	 */
	@SuppressWarnings("unchecked")
    private List loadAllAsSql(String sql)
    {
        List results = null;
        
        try
        {
            Session session = this.getSession();
            session.clear();
            Query query = session.createSQLQuery(sql);
            results = query.list();
        }
        catch (Exception e)
        {
            log.error("loadAllAsSql(\""+sql +"\") failed.", e);
        }
        return results;
    }
}
