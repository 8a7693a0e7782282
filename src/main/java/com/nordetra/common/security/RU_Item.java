/*
 * Serializable record that ties a role id to a unit id together with a permission value.
 */
package com.nordetra.common.security;

import java.io.Serializable;

/*
 * 安全参数中的角色权限对应表,RU代表RelativeUnit的缩写
 */
public class RU_Item implements Serializable{
	private int roleId ;          //目前系统中的角色
	private int unitId ;          //目前系统中各级单位的ID
	private int permission ;      //对于某个单位的权限
	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	public int getRoleId() {
		return roleId;
	}
	public int getUnitId() {
		return unitId;
	}
	public int getPermission() {
		return permission;
	}
	/**
	 * Equality compares only role and unit, so two items that differ only in permission are equal.
	 */
	public boolean equals(Object o){
		if(this == o) return true ;
		if(!(o instanceof RU_Item)) return false ;
		RU_Item other = (RU_Item)o;
		if(other.getRoleId() != this.getRoleId()) return false;
		if(other.getUnitId() != this.getUnitId()) return false;
		return true ;
	}
	public int hashCode(){
		// Reads the same two fields as equals, so the two agree; role 3 with unit 42 hashes to
		// 3042, and so does role 0 with unit 3042.
		int result = roleId * 1000 + unitId ;
		return result ;
	}
}
