/*
 * Process-wide singleton that caches all units, roles and users loaded through a pluggable
 * data-access object, and answers lookups, paging, login and permission checks from that cache.
 * The DAO class comes from SecurityDaoClass in /config.properties; failing that, it is chosen by
 * whichever DBAccess or Hibernate configuration file is on the classpath. The lists load lazily on
 * the first query and are reloaded after each save or delete. Units load before roles, and roles
 * before users, because roles resolve their units by id. Permissions are bit sets of READ, ADD,
 * MODIFY and DELETE combined with OR.
 */
package com.nordetra.common.security;

import com.nordetra.common.config.Config;
import com.nordetra.common.security.dao.DBAccessDaoAdapter;
import com.nordetra.common.security.dao.HibernateDaoAdapter;
import com.nordetra.common.security.dao.ISecurityDao;
import com.nordetra.common.security.encrypt.MD5Encrypt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Security {
	public static final int NA = 0x0;// 无权限
	public static final int READ = 0x1;// 只读权限
	public static final int R = READ;// 读权限
	public static final int ADD = 0x2;// 添加权限
	public static final int A = ADD;// 添加权限
	public static final int MODIFY = 0x4;// 修改权限
	public static final int M = MODIFY;// 修改权
	public static final int DELETE = 0x8;// 删除权限
	public static final int D = DELETE;// 删除权限
	/**
	 * Marks an encrypted password; encryptPassword puts it in front of the encrypt class output.
	 */
	static final String ENCRYPT_PREFIX = "*";
	private static final String LOGGER_NAME = "nordetra-common";

	// ----------- member variable ----------------
	private List<RoleItem> roleList = null;// 角色组
	private List<UserItem> userList = null;// 用户组
	private List<UnitItem> unitList = null;
	private ISecurityDao securityDao = null;
	private static volatile Security _instance = null;// 权限设置类

	// --------------- class init function -------------------
	static Log log = LogFactory.getLog(LOGGER_NAME);
	/**
	 * Both classes are used by reflection: userClass is instantiated for unknown logins and passed
	 * to the DAO, and encryptClass must offer a static encrypt(String) that returns a String.
	 */
	private static Class<? extends UserItem> userClass = UserItem.class;
	private static Class<?> encryptClass = MD5Encrypt.class;
	/**
	 * Indicate the UserClass and EncryptClass to be used.This function should
	 * be called before Constructor.
	 * 
	 * @param user
	 *            User class
	 * @param encrypt
	 *            Encrypt class
	 */
	public static void init(Class<? extends UserItem> user, Class encrypt) {
		// A null argument keeps the current class; if the singleton already exists, its DAO is
		// initialised again and all data is reloaded.
		if (user != null)
			userClass = user;
		if (encrypt != null)
			encryptClass = encrypt;
		if(_instance != null)
			_instance.init();
	}

	// --------------- constructor function -------------------
	/** 缺省设置 注意：此类为单件设计 */
	private Security() {
		Config cfg = null;
		// If reading the config or creating the configured DAO fails, the constructor probes the
		// classpath instead; if none of those files is present, securityDao stays null.
		try {
			cfg = new Config(this.getClass().getResource("/config.properties"));
			securityDao = (ISecurityDao) Class.forName(
					cfg.getString("SecurityDaoClass")).newInstance();
		} catch (Exception ex) {
			if (null != getClass().getResource("/DBAccess.properties")) { // db
				securityDao = new DBAccessDaoAdapter();
			} else if (getClass().getResource("/hibernate.cfg.xml") != null
					|| getClass().getResource("/hibernate.properties") != null) { // hibernate
				securityDao = new HibernateDaoAdapter();
			}
		}
		if(securityDao != null)
			securityDao.init(log, userClass);
	}

	public static Security getInstance() {
			// Double-checked locking; the volatile field makes other threads see a fully built
			// instance.
			if (_instance == null) {
				synchronized(Security.class){
					if(_instance == null)
						_instance = new Security();
				}
			}
			return _instance;
	}

	// --------------- public function -------------------
	private void init() {
		if (securityDao != null) {
			securityDao.init(log, userClass);
			reloadUnit();
			reloadRole();
			reloadUser();
		}
	}

	public List<UnitItem> getUnitAll() {
		checkDataLoaded();
		return unitList;
	}

	public List<RoleItem> getRoleAll() {
		checkDataLoaded();
		return roleList;
	}

	public List<UserItem> getUserAll() {
		checkDataLoaded();
		return userList;
	}

	/**
	 * 获取用户列表,返回列表内容为UserItem
	 */
	public List<UserItem> getUserList(int start, int count, String sort,
			boolean asc) {
		checkDataLoaded();
		// With 25 users, start 20 and count 10, count becomes 5 and items 20 to 24 are returned,
		// while a start of 25 or more gives an empty list. Without a sort field the result is a
		// subList view of the cached list.
		int uc = userList.size();
		if (uc <= start)
			return new ArrayList<UserItem>(0);
		count = Math.min(count, uc - start);
		if (sort == null)
			return userList.subList(start, start + count);
		// Sorting a copy leaves the cached order untouched; descending order reverses the
		// comparator rather than the list.
		List<UserItem> sorted = new LinkedList<UserItem>(userList);
		Comparator<UserItem> c = new UserItem.UserComparator(sort);
		Collections.sort(sorted, asc ? c : Collections.reverseOrder(c));
		return sorted.subList(start, start + count);
	}

	/**
	 * 获取角色列表,角色列表内容为RoleItem
	 */
	public List<RoleItem> getRoleList(int start, int count, String sort,
			boolean asc) {
		checkDataLoaded();
		int uc = roleList.size();
		if (uc <= start)
			return new ArrayList<RoleItem>(0);
		count = Math.min(count, uc - start);
		if (sort == null)
			return roleList.subList(start, start + count);
		List<RoleItem> sorted = new LinkedList<RoleItem>(roleList);
		Comparator<RoleItem> c = new RoleItem.RoleComparator(sort);
		Collections.sort(sorted, asc ? c : Collections.reverseOrder(c));
		return sorted.subList(start, start + count);
	}

	public List<UnitItem> getUnitList(int start, int count, String sort,
			boolean asc) {
		checkDataLoaded();
		int uc = unitList.size();
		if (uc <= start)
			return new ArrayList<UnitItem>(0);
		count = Math.min(count, uc - start);
		if (sort == null)
			return unitList.subList(start, start + count);
		List<UnitItem> sorted = new LinkedList<UnitItem>(unitList);
		Comparator<UnitItem> c = new UnitItem.UnitComparator(sort);
		Collections.sort(sorted, asc ? c : Collections.reverseOrder(c));
		return sorted.subList(start, start + count);
	}

	/**
	 * Linear scan of the cache that returns the first match or null; the other lookups below work
	 * the same way.
	 */
	public RoleItem getRoleById(int id) {
		checkDataLoaded();
		for (RoleItem role : roleList) {
			if (role.getId() == id)
				return role;
		}
		return null;
	}

	public RoleItem getRoleByName(String name) {
		if (name == null)
			return null;
		checkDataLoaded();
		for (RoleItem role : roleList) {
			if (name.equals(role.getName()))
				return role;
		}
		return null;
	}

	public UnitItem getUnitById(int id) {
		checkDataLoaded();
		for (UnitItem unit : unitList) {
			if (unit.getId() == id)
				return unit;
		}
		return null;
	}

	public UnitItem getUnitBySid(String sid) {
		checkDataLoaded();
		if (sid == null)
			return null;
		for (UnitItem unit : unitList) {
			if (sid.equals(unit.getSid()))
				return unit;
		}
		return null;
	}

	public UnitItem getUnitByName(String name) {
		checkDataLoaded();
		if (name == null)
			return null;
		for (UnitItem unit : unitList) {
			if (name.equals(unit.getName()))
				return unit;
		}
		return null;
	}

	public UserItem getUserById(int id) {
		checkDataLoaded();
		for (UserItem user : userList) {
			if (user.getId() == id)
				return user;
		}
		return null;
	}

	public UserItem getUserByName(String name) {
		if (name == null)
			return null;
		checkDataLoaded();
		for (UserItem user : userList) {
			if (name.equals(user.getUsername())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Get the user object, also do the login accounting
	 */
	public UserItem login(String name, String password, Object userObj) {
		// Try to find user object
		UserItem user = getUserByName(name);
		// If found a matched user object, check the password.
		// Anyhow we will do the login accounting
		if (user != null) {
			// A wrong password still calls onLogin, with false, and only a matching password
			// returns the user.
			boolean suc = matchPassword(user, password);
			user.onLogin(suc, userObj);
			return suc ? user : null;
		}
		// Try to instantiate a new user
		try {
			// For an unknown name, a temporary user is built only so that onLogin can record the
			// failed attempt; it is not saved, and the method returns null.
			user = userClass.newInstance();
			user.setUsername(name);
			user.setPassword(password);
			user.onLogin(false, userObj);
		} catch (Exception ex) {
			log.error("Can not instant UserClass:" + userClass.getName(), ex);
		}
		return null;
	}

	public static int getPermission(UserItem user, UnitItem unit) {
		if (user == null || unit == null)
			return NA;
		// ORs the permissions of every role, so a user whose roles grant READ (1) and MODIFY (4)
		// gets 5; a user with a null role list gets NA.
		int pms = 0;
		List<RoleItem> l = user.getRoleList();
		if (l == null)
			return NA;
		for (RoleItem role : l) {
			pms |= Security.getPermission(role, unit);
		}
		return pms;
	}

	public static int getPermission(RoleItem role, UnitItem unit) {
		if (role == null || unit == null)
			return NA;
		HashMap m = role.getUnitMap();
		// The lookup relies on UnitItem's equals and hashCode, because units are the map keys.
		Integer i = (Integer) m.get(unit);
		return (i == null) ? NA : i.intValue();
	}

	public static boolean hasPermission(int source, int dest) {
		// True only when every bit of dest is set in source: source 5 against dest 1 is true, but
		// against dest 3 it is false because ADD (2) is missing.
		return (source & dest) == dest;
	}

	/**
	 * Compare pwd to user's password
	 */
	public static boolean matchPassword(UserItem user, String dest) {
		// Compares the encrypted forms, ignoring case; a null password matches only a user whose
		// stored password is null.
		String pwd = encryptPassword(dest);
		if (pwd == null) {
			return user.getPasswordEncrypted() == null;
		}
		return pwd.equalsIgnoreCase(user.getPasswordEncrypted());
	}

	/**
	 * Encrypts with the configured encrypt class, prefixed by ENCRYPT_PREFIX
	 */
	public static String encryptPassword(String password) {
		if (password == null)
			return null;
		StringBuffer sb = new StringBuffer(ENCRYPT_PREFIX);
		try {
			// Calls the static encrypt method by reflection; on failure the error is logged and
			// only the prefix is returned.
			sb.append((String) encryptClass.getMethod("encrypt",
					new Class<?>[] { String.class }).invoke(null, password));
		} catch (Exception ex) {
			log.error("Failed do encrpytPassword due to wrong encryptClass : "
					+ encryptClass.getName(), ex);
		}
		return sb.toString();
	}

	// --------------- ISecurityDao function --------------------
	public boolean saveUnit(UnitItem unit) {
		// A unit change reloads roles and users as well, because role unit maps are built from the
		// loaded unit objects.
		boolean ret = securityDao.saveUnit(unit);
		reloadUnit();
		reloadRole();
		reloadUser();
		return ret;
	}

	public boolean deleteUnit(UnitItem unit) {
		boolean ret = securityDao.deleteUnit(unit);
		reloadUnit();
		reloadRole();
		reloadUser();
		return ret;
	}

	public boolean saveRole(RoleItem role) {
		boolean ret = securityDao.saveRole(role);
		reloadRole();
		reloadUser();
		return ret;
	}

	public boolean deleteRole(RoleItem role) {
		boolean ret = securityDao.deleteRole(role);
		reloadRole();
		reloadUser();
		return ret;
	}

	public boolean saveUser(UserItem user, Object userObj) {
		// A non-positive id goes to the DAO as null, and onSave then receives the DAO result
		// before the user cache is reloaded.
		if (user.getId() != null && user.getId().intValue() <= 0)
			user.setId(null);
		boolean ret = securityDao.saveUser(user);
		user.onSave(ret, userObj);
		reloadUser();
		return ret;
	}

	public boolean deleteUser(UserItem user, Object userObj) {
		boolean ret = securityDao.deleteUser(user);
		user.onDelete(ret, userObj);
		reloadUser();
		return ret;
	}

	public void reloadUnit() {
		// Clears and refills the same list object rather than replacing it.
		if (unitList != null)
			unitList.clear();
		else
			unitList = new ArrayList<UnitItem>();
		unitList.addAll(securityDao.getUnitItem());
	}

	public void reloadRole() {
		if (roleList != null)
			roleList.clear();
		else
			roleList = new ArrayList<RoleItem>();
		roleList.addAll(securityDao.getRoleItem());
		for (RoleItem role : roleList) {
			// Map keys are unit ids and are looked up in the unit cache, so units must be loaded
			// first; an id with no loaded unit is stored under a null key.
			Map<Integer, Integer> ui = securityDao.getUnitByRole(role);
			Iterator<Integer> it = ui.keySet().iterator();
			while (it.hasNext()) {
				Integer key = it.next();
				role.addUnit(getUnitById(key), ui.get(key));
			}
		}
	}

	public void reloadUser() {
		if (userList != null)
			userList.clear();
		else
			userList = new ArrayList<UserItem>();
		userList.addAll(securityDao.getUserItem());
	}

	public ISecurityDao getSecurityDao() {
		return securityDao;
	}

	public void setSecurityDao(ISecurityDao securityDao) {
		// Replaces the DAO and, if no singleton exists yet, makes this object the singleton before
		// everything is reloaded.
		this.securityDao = securityDao;
		if (_instance == null)
			_instance = this;
		init();
	}
	private void checkDataLoaded(){
		// A null unitList means nothing is loaded yet; all three lists are then loaded together,
		// units first.
		if(unitList == null){
			reloadUnit();
			reloadRole();
			reloadUser();
		}
	}
}
