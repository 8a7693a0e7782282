/*
 * Serializable user record holding a login name, an encrypted password, contact fields and the
 * assigned roles. setPassword encrypts through Security, while setPasswordEncrypted stores the
 * value as given; matchPassword compares against that stored value. Roles can be read from and
 * written as a comma-separated id string that is resolved against the Security role cache. The
 * empty on-hooks are called by Security after login, save and delete, and subclasses registered
 * through Security.init can override them.
 */
package com.nordetra.common.security;

import com.nordetra.common.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class UserItem implements Serializable {
	private Integer id; // User unique id
	private String username; // Login user name
	private String password; // User encrypted password
	private String realName; // User true name,
	private String phone; // Contact phone number
	private String email; // User 's eMail address
	private String description; // Description on the user
	private int property; // The user custom property, reserved
	private List<RoleItem> roleList = new ArrayList<RoleItem>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPasswordEncrypted() {
		return password;
	}

	public void setPasswordEncrypted(String password) {
		this.password = password;
	}

	public void setPassword(String password) {
		// A null password stays null, so such a user matches only a null password at login.
		this.password = Security.encryptPassword(password);
	}

	protected void setRolesStr(String rolesStr) {
		if (rolesStr != null) {
			try {
				// Parses ids such as "1,4" and looks each one up in the Security role cache,
				// dropping ids it doesn't find. Roles are appended to the existing list, not
				// replaced. A parse failure is logged and adds nothing.
				List<Integer> rl = Util.String2List(rolesStr, ",",
						Integer.class, false);
				for (Integer rid : rl) {
					RoleItem r = Security.getInstance().getRoleById(rid);
					if (r != null) {
						roleList.add(r);
					}
				}
			} catch (Exception ex) {
				Security.log.warn("Invalid user role string : " + rolesStr, ex);
			}
		}
	}

	protected String getRolesStr() {
		// Joins role ids with leading commas and then drops the first character, so roles 1 and 4
		// give "1,4"; no roles give an empty string.
		if (roleList.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer("");
		for(RoleItem r:roleList){
			sb.append(",").append(r.getId());
		}
		return sb.substring(1);
	}

	public void setProperty(int property) {
		this.property = property;
	}

	public int getProperty() {
		return property;
	}

	public void addRole(RoleItem ri) {
		// Skips a role already in the list; RoleItem does not override equals, so this compares
		// object identity.
		if (roleList.indexOf(ri) == -1)
			roleList.add(ri);
	}

	public List<RoleItem> getRoleList() {
		return roleList;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// --------------- Database trigger function ---------------------
	public void onLogin(boolean succ, Object userObj) {
	}

	public void onSave(boolean succ, Object userObj) {
	}

	public void onDelete(boolean succ, Object userObj) {
	}

	/*****************************************************************************
	 * User data comparator
	 */
	static class UserComparator implements Comparator<UserItem> {
		/** Text fields that were never filled in sort first. */
		static final Comparator<String> TEXT_ORDER = Comparator.nullsFirst(Comparator.<String>naturalOrder());
		private String sortField = null;

		public UserComparator(String sortField) {
			this.sortField = sortField;
		}

		/**
		 * An unknown field returns 0 for every pair. Roles compare as their id strings, so "10"
		 * sorts before "2".
		 */
		public int compare(UserItem o1, UserItem o2) {
			if ("id".equalsIgnoreCase(sortField))
				return o1.getId() - o2.getId();
			if ("username".equalsIgnoreCase(sortField))
				return TEXT_ORDER.compare(o1.getUsername(), o2.getUsername());
			if ("realname".equalsIgnoreCase(sortField))
				return TEXT_ORDER.compare(o1.getRealName(), o2.getRealName());
			if ("phone".equalsIgnoreCase(sortField))
				return TEXT_ORDER.compare(o1.getPhone(), o2.getPhone());
			if ("email".equalsIgnoreCase(sortField))
				return TEXT_ORDER.compare(o1.getEmail(), o2.getEmail());
			if ("description".equalsIgnoreCase(sortField))
				return TEXT_ORDER.compare(o1.getDescription(), o2.getDescription());
			if ("roles".equalsIgnoreCase(sortField))
				return TEXT_ORDER.compare(o1.getRolesStr(), o2.getRolesStr());
			return 0;
		}
	}

}
