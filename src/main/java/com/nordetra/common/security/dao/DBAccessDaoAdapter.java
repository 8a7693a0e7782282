/*
 * Loads and saves security units, roles, users and role-to-unit permission rows through DBAccess,
 * building SQL text directly. Each method opens its own DBAccess, runs its statements and closes
 * it, so no connection is shared between calls. init must run first: getUserItem instantiates the
 * configured userClass, and most error paths write to log. Save methods build a comma-separated
 * SET list from the non-null fields, then choose UPDATE when the id is positive and INSERT
 * otherwise, quoting text through escapeSql.
 */
package com.nordetra.common.security.dao;

import com.nordetra.common.dbaccess.DBAccess;
import com.nordetra.common.security.RoleItem;
import com.nordetra.common.security.UnitItem;
import com.nordetra.common.security.UserItem;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class DBAccessDaoAdapter implements ISecurityDao{
	protected Log log=null;
	protected Class<? extends UserItem> userClass;
	
	public void init(Log log,Class<? extends UserItem> userClass) {
		this.log=log;
		this.userClass=userClass;
	}
	
	/**
	 * Maps each security_unit row by column position into a new UnitItem. A null result set gives
	 * an empty list, and a SQLException is logged and the rows read so far are returned.
	 */
	public List<UnitItem> getUnitItem() {
		DBAccess dba=new DBAccess();
		dba.open();
		ResultSet rs=dba.query("SELECT id,sid,name,description FROM security_unit");
		List<UnitItem> v=new ArrayList<UnitItem>();
		try {
			while(rs!=null && rs.next()){
				UnitItem unit = new UnitItem();
				unit.setId(rs.getInt(1));
				unit.setSid(rs.getString(2));
				unit.setName(rs.getString(3));
				unit.setDescription(rs.getString(4));
				v.add(unit);
			}
		} catch (SQLException ex) {
			log.error("Failed loading unit items from db.",ex);
		}finally{
			dba.close();
		}
		return v;
	}

	/**
	 * Same mapping as getUnitItem for security_role, except that a SQLException is printed to
	 * standard error instead of logged, and close runs after the catch rather than in a finally
	 * block.
	 */
	public List<RoleItem> getRoleItem() {
		DBAccess dba=new DBAccess();
		dba.open();
 		ResultSet rs=dba.query("SELECT id,name,description FROM security_role");
		List<RoleItem> v=new ArrayList<RoleItem>();
		try {
			while(rs!=null && rs.next()){
				RoleItem role = new RoleItem();
				role.setId(rs.getInt(1));
				role.setName(rs.getString(2));
				role.setDescription(rs.getString(3));
				v.add(role);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		dba.close();
		return v;
	}

	/**
	 * Builds one userClass instance per security_user row. If instantiation fails, the error is
	 * logged and the users collected so far are returned at once; that return still passes through
	 * the finally block, so the DBAccess is closed.
	 */
	public List<? extends UserItem> getUserItem() {
		DBAccess dba=new DBAccess();
		dba.open();
		ResultSet rs=dba.query("SELECT id,username,password,roles,property FROM security_user");
		ArrayList<UserItem> v=new ArrayList<UserItem>();
		try {
			while(rs!=null && rs.next()){
				UserItem user=null;
				try {
					user=userClass.newInstance();
				} catch (Exception ex) {
					log.error("Can not instant UserClass:"+userClass.getName(),ex);
					return v;
				}
				user.setId(rs.getInt(1));
				user.setUsername(rs.getString(2));
				Method m;
				try {
					// Looked up on UserItem, which declares them, so a userClass subclass finds
					// them too. setAccessible lets non-public setters be called. A failure only
					// logs a warning, and the user is still added without that field.
					m=UserItem.class.getDeclaredMethod("setPasswordEncrypted", new Class[]{String.class});
					m.setAccessible(true);
					m.invoke(user, new Object[]{rs.getString(3)});
				} catch (Exception e) {
					log.warn("failed setting hashed password field for user:"+user.getUsername(), e);
				}
				try {
					m=UserItem.class.getDeclaredMethod("setRolesStr", new Class[]{String.class});
					m.setAccessible(true);
					m.invoke(user, new Object[]{rs.getString(4)});
				} catch (Exception e) {
					log.warn("failed setting rolestr field for user:"+user.getUsername(), e);
				}
				user.setProperty(rs.getInt(5));
				v.add(user);
			}
		} catch (SQLException ex) {
			log.error("Failed loading user items from db.",ex);
		}finally{
			dba.close();
		}
		return v;
	}

	/**
	 * Maps unit_id to permission for the role's security_ru rows; if a unit appears twice, put
	 * keeps the permission from the last row read.
	 */
	public Map<Integer, Integer> getUnitByRole(RoleItem role) {
		DBAccess dba=new DBAccess();
		dba.open();
		ResultSet rs=dba.query("SELECT unit_id,permission FROM security_ru WHERE role_id="+role.getId());
		Map<Integer, Integer> r=new HashMap<Integer, Integer>();
		try {
			while(rs!=null && rs.next()){
				r.put(new Integer(rs.getInt(1)),new Integer(rs.getInt(2)));
			}
		} catch (SQLException ex) {
			log.error("Failed loading unit for role :"+role.getName(),ex);
		}finally{
			dba.close();
		}
		return r;
	}

	/**
	 * Null fields are left out of the SET list, so an update leaves those columns unchanged.
	 * Example: name Docs, null sid and description, id 7 gives UPDATE security_unit SET
	 * name='Docs' WHERE id=7.
	 */
	public boolean saveUnit(UnitItem unit) {
		String sql="";
		if(unit.getName()!=null){
			sql+="name='"+escapeSql(unit.getName())+"',";
		}
		if(unit.getSid()!=null){
			sql+="sid='"+escapeSql(unit.getSid())+"',";
		}
		if(unit.getDescription()!=null){
			sql+="description='"+escapeSql(unit.getDescription())+"',";
		}
		// Cuts the trailing comma; with no field set the list stays empty.
		if(sql.length()>1)
			sql=sql.substring(0, sql.length()-1);
		if(unit.getId()>0){
			sql="UPDATE security_unit SET "+sql+" WHERE id="+unit.getId();
		}else{
			sql="INSERT INTO security_unit SET "+sql;
		}
		boolean ret = false;
		DBAccess dba = new DBAccess();
		dba.open();
		ret = dba.update(sql);
		dba.close();
		return ret;
	}

	/**
	 * Writes the role row, deletes the security_ru rows for the role's current id, reads the id
	 * back by name and sets it on the role, then inserts one security_ru row per key of getUnitMap
	 * with its Integer permission. The return value reflects only the role row's update.
	 */
	public boolean saveRole(RoleItem role) {
		
		String sql="";
		if(role.getName()!=null){
			sql+="name='"+escapeSql(role.getName())+"',";
		}
	
		if(role.getDescription()!=null){
			sql+="description='"+escapeSql(role.getDescription())+"',";
		}
	
		if(sql.length()>1)
			sql=sql.substring(0, sql.length()-1);
		if(role.getId()>0){
			sql="UPDATE security_role SET "+sql+" WHERE id="+role.getId();
		}else{
			sql="INSERT INTO security_role SET "+sql;
		}
		boolean ret = false;
		DBAccess dba = new DBAccess();
		dba.open();
		ret = dba.update(sql);
		//variables for saving roleunit relation
		dba.update("DELETE from security_ru WHERE role_id="+role.getId());
		// If several roles share the name, the first row returned supplies the id.
		ResultSet rs = dba.query("SELECT id FROM security_role WHERE name='"+escapeSql(role.getName())+"'");
		try {
			rs.next();
			role.setId(rs.getInt(1));
		} catch (Exception ex) {
			// Without the id the relation rows would be written for the wrong role.
			log.error("Failed saving role : "+ role.getName(), ex);
			dba.close();
			return false;
		}
		//save role's unit relation
    	HashMap map = role.getUnitMap();
    	if(map!=null&&!map.isEmpty()){
    		Iterator it = map.keySet().iterator();
    		while(it.hasNext()){
    			UnitItem ui = (UnitItem)it.next();
    			dba.update("INSERT INTO security_ru(role_id,unit_id,permission) VALUES("
    			+role.getId()
    			+","
    			+ui.getId()
    			+","
    			+((Integer)map.get(ui)).intValue()+")"
    			);
    		}
    	}
   		dba.close();
		return ret;
	}


	/**
	 * property is always written, so the SET list is never empty; username, password hash and the
	 * role string are added only when non-null.
	 */
	public boolean saveUser(UserItem user) {
		
		String sql="property="+user.getProperty()+",";
	
		if(user.getUsername()!=null){
			sql+="username='"+escapeSql(user.getUsername())+"',";
		}
	
		if(user.getPasswordEncrypted()!=null){
			sql+="password='"+escapeSql(user.getPasswordEncrypted())+"',";
		}
	
		Method m;
		try {
			m=UserItem.class.getDeclaredMethod("getRolesStr", new Class[]{});
			m.setAccessible(true);
			String rstr=(String)m.invoke(user,new Object[]{});
			if(rstr!=null){
				sql+="roles='"+escapeSql(rstr)+"',";
			}
		} catch (Exception e) {
			log.warn("failed setting rolestr field for user:"+user.getUsername(), e);
		}
		
		if(sql.length()>1)
			sql=sql.substring(0, sql.length()-1);
		// An id above zero updates; a null id, or one of zero or below, inserts.
		if(user.getId()!=null && user.getId().intValue()>0){
			sql="UPDATE security_user SET "+sql+" WHERE id="+user.getId();
		}else{
			sql="INSERT INTO security_user SET "+sql;
		}
		boolean ret = false;
		DBAccess dba=new DBAccess();
		dba.open();
		ret=dba.update(sql);
		dba.close();
		return ret;
	}


	/**
	 * The unit row is removed by a built statement and its security_ru rows through
	 * DBAccess.delete with the id bound to the placeholder; only the first result is returned.
	 */
	public boolean deleteUnit(UnitItem unit) {
		boolean ret = false;
		DBAccess dba = new DBAccess();
		dba.open();
		ret=dba.update("DELETE from security_unit WHERE id="+unit.getId());
		dba.delete("security_ru", "unit_id=?", unit.getId());
		dba.close();
		return ret;
	}


	public boolean deleteRole(RoleItem role) {
		boolean ret = false;
		DBAccess dba = new DBAccess();
		dba.open();
		ret=dba.update("DELETE from security_role WHERE id="+role.getId());
		dba.delete("security_ru", "role_id=?", role.getId());
		dba.close();
		return ret;
	}


	public boolean deleteUser(UserItem user) {
		boolean ret = false;
		DBAccess dba = new DBAccess();
		dba.open();
		ret=dba.update("DELETE from security_user WHERE id="+user.getId());
		dba.close();
		return ret;
	}

	/**
	 * Doubles each backslash, then each single quote, so the value can sit inside a single-quoted
	 * SQL literal; O'Brien becomes O''Brien. Null stays null.
	 */
	private static String escapeSql(String value) {
		if(value==null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
