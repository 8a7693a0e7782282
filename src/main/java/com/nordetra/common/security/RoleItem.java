/*
 * Serializable role holding an id, a name, a description and a map from units to permission bits,
 * which Security fills when it reloads roles; the nested comparator orders roles for paged
 * listings.
 */
package com.nordetra.common.security;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

public class RoleItem implements Serializable {
	private int id;// 角色惟一标识ID
	private String name;// 角色名称
	private String description;// 角色描述
	public String toString() {
		return getName() + "[id:" + getId() + ",descr:" + getDescription()
				+ "]";
	}

	private HashMap<UnitItem, Integer> units = new HashMap<UnitItem, Integer>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Putting the same unit again replaces its permission, and getUnitMap hands out this same map
	 * object, not a copy.
	 */
	public void addUnit(UnitItem unit, int permission) {
		units.put(unit, new Integer(permission));
	}

	public HashMap<UnitItem, Integer> getUnitMap() {
		return units;
	}

	/** ***********************内部类***************************** */
	static class RoleComparator implements Comparator<RoleItem> {
		private String sortField = null;

		public RoleComparator(String sortField) {
			this.sortField = sortField;
		}

		/**
		 * The sort field is matched case-insensitively. An unknown or null field makes every pair
		 * equal, so the stable sort keeps the list order. Null descriptions sort first.
		 */
		public int compare(RoleItem o1, RoleItem o2) {
			if ("id".equalsIgnoreCase(sortField)) {
				return o1.getId() - o2.getId();
			}
			if ("name".equalsIgnoreCase(sortField)) {
				return o1.getName().compareTo(o2.getName());
			}
			if ("description".equalsIgnoreCase(sortField)) {
				return UserItem.UserComparator.TEXT_ORDER.compare(o1.getDescription(), o2.getDescription());
			}
			return 0;
		}
	}

} // -------------- end of class RoleItem
