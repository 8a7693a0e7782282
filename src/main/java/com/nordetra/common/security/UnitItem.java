/*
 * A serializable bean for one unit, with a nested comparator that sorts units by the field name it
 * is given.
 */
package com.nordetra.common.security;

import java.io.Serializable;
import java.util.Comparator;

public class UnitItem implements Serializable {
	private int id;// 单元惟一标识ID
	private String sid;// 单元标识串
	private String name;// 单元名称
	private String description;// 单元描述

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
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

	/** ***********************内部类***************************** */
	static class UnitComparator implements Comparator<UnitItem> {
		/**
		 * Matched case-insensitively in compare; null or any other name makes compare return 0, so
		 * a stable sort keeps the input order.
		 */
		private String sortField = null;

		public UnitComparator(String sortField) {
			this.sortField = sortField;
		}

		public int compare(UnitItem o1, UnitItem o2) {
			if ("id".equalsIgnoreCase(sortField)) {
				// The smaller id sorts first: ids 3 and 7 give 3 - 7 = -4.
				return o1.getId() - o2.getId();
			}
			if ("sid".equalsIgnoreCase(sortField)) {
				return o1.getSid().compareTo(o2.getSid());
			}
			if ("name".equalsIgnoreCase(sortField)) {
				return o1.getName().compareTo(o2.getName());
			}
			if ("description".equalsIgnoreCase(sortField)) {
				// Descriptions use the text order of UserItem's comparator rather than
				// String.compareTo.
				return UserItem.UserComparator.TEXT_ORDER.compare(o1.getDescription(), o2.getDescription());
			}
			return 0;
		}
	}

} // -------------- end of class UnitItem
