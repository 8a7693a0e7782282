/*
 * Contract for loading, saving and deleting security units, roles and users, and for reading a
 * role's unit-to-permission map. init supplies the logger and the concrete user class, which the
 * implementations here rely on before other calls.
 */
package com.nordetra.common.security.dao;

import com.nordetra.common.security.RoleItem;
import com.nordetra.common.security.UnitItem;
import com.nordetra.common.security.UserItem;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public interface  ISecurityDao {
	public void init(Log log,Class<? extends UserItem> userClass);
    public List<UnitItem> getUnitItem();
    public List<RoleItem> getRoleItem();
    public List<? extends UserItem> getUserItem();
    public boolean saveUnit(UnitItem unit);
    public boolean saveRole(RoleItem role);
    public boolean saveUser(UserItem user);
	public boolean deleteUnit(UnitItem unit);
	public boolean deleteRole(RoleItem role);
	public boolean deleteUser(UserItem user); 
    public Map<Integer, Integer> getUnitByRole(RoleItem role);
}
