/*
 * Loads all menu items from an ISysDao, links each child to its parent, and then walks every root
 * to set levels, inherited parameters, descendant id maps and merged permission masks. Queries
 * filter root menus by the user's permissions through Security, find items by id, and test whether
 * a menu's subtree contains the current item for highlighting. Instances come from getInstance or
 * setSysDao, with the DAO chosen as in the other Sys*Api classes.
 */
package com.nordetra.common.webframe;

import com.nordetra.common.config.Config;
import com.nordetra.common.security.Security;
import com.nordetra.common.security.UnitItem;
import com.nordetra.common.security.UserItem;
import com.nordetra.common.webframe.dao.DBAccessDaoAdapter;
import com.nordetra.common.webframe.dao.HibernateDaoAdapter;
import com.nordetra.common.webframe.dao.ISysDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 系统菜单类。<br>
 * 此类<b>不提供</b>数据访问功能，仅提供查询和管理功能。
 *
 */
public class SysMenuApi {
    // ---【私有字段】---
    /** 单件模式类单一实例 */
    private static SysMenuApi _instance = null;
    /** 菜单信息在内存中存储的List */
    private List<SysMenuItem> _menuList = new ArrayList<SysMenuItem>();
    private ISysDao sysDao;
    
    public static Log getLogger() {
        return LogFactory.getLog(SysMenuApi.class);
    }

    // ---【构造和刷新方法】---
    
    /**
     * 私有构造函数，对外部调用不可见
     */
    private SysMenuApi() {
        Config cfg = null;
        try {
            // 默认基于classpath下的config.properties指定DAO类
            cfg = new Config(this.getClass().getResource("/config.properties"));
            sysDao = (ISysDao) Class.forName(cfg.getString("SysDaoClass")).newInstance();
        }
        catch (Exception ex) {
            if ((this.getClass().getResource("/DBAccess.properties")) != null) {
                sysDao = new DBAccessDaoAdapter();
            }
            else if ((this.getClass().getResource("/hibernate.cfg.xml") != null) || (this.getClass().getResource("/hibernate.properties") != null)) {
                sysDao = new HibernateDaoAdapter();
            }
        }
        
        if (sysDao != null) {
            init();
        }
    }
    
    /**
     * 刷新菜单列表
     */
    public void reload() {
        // The old list is emptied before it is replaced, so code still holding it sees an empty
        // list.
        _menuList.clear();
        _menuList = sysDao.getSysMenuItem();
        // 构造树结构
        for (SysMenuItem p : _menuList) {
            for (SysMenuItem c : _menuList) {
                if (p == c) {
                    continue;
                }
                if (c.getParentId() != null && p.getId() == c.getParentId()) {
                    p.addSubMenu(c);
                }
            }
        }
        // 初始化权限
        List<SysMenuItem> l = getRootMenuList(null);
        for (SysMenuItem menu: l) {
            _initTree(menu);
        }
    }
    /**
     * 获得SysMenuApi单一实例，单件模式获得单一实例
     *
     * @return 新建的 SysMenuApi 单一实例
     */
    public synchronized static SysMenuApi getInstance() {
        if (_instance == null) {
            _instance = new SysMenuApi();
        }
        return _instance;
    }
    public List<SysMenuItem> getRootMenuList(UserItem user) {
        List<SysMenuItem> ret = new ArrayList<SysMenuItem>();
        for (SysMenuItem menu: _menuList) {
            if (menu.getParentId() == null) {
                ret.add(menu);
            }
        }
        return checkMenuList(ret, user);
    }
    
    /**
     * A null user gets the same list back, unfiltered.
     */
    public static List<SysMenuItem> checkMenuList(List<SysMenuItem> menuList, UserItem user) {
        if (user == null) {
            return menuList;
        }
        List<SysMenuItem> ret = new ArrayList<SysMenuItem>();
        int okCount = 0, xxCount = 0;
        for (SysMenuItem menu: menuList) {
            // 显示的规则：
            // 1、权限测试true，即大于0会直接显示
            // 2、权限测试false，不显示
            // 3、无权限单元设置时直接显示
            Boolean pms = checkMenuPermission(menu, user); 
            if (pms == null) {
                ret.add(menu);
            }
            else if (Boolean.TRUE.equals(pms)) {
                ret.add(menu);
                okCount++;
            }
            else {
                xxCount++;
            }
        }
        
        // 规则：如果有权限大于0的应该要保留，否则全部清除；如果全是无权限的要显示
        if (okCount == 0 && xxCount > 0) {
            ret.clear();
        }
        return ret;
    }
    public List<SysMenuItem> getRootMenuListInRunOrder(UserItem user) {
        List<SysMenuItem> l = new ArrayList<SysMenuItem>();
        l.addAll(getRootMenuList(user));
        // The copy sorted here is new, so _menuList keeps its order.
        return SortMenuList(l, "runOrder");
    }
    public static List<SysMenuItem> SortMenuList(List<SysMenuItem> menuList, String order) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(menuList, new SysMenuItem.SysMenuComparator(order));
        return menuList;
    }
    /**
     * 检查权限。规则：只要有一个权限单元大于0即有权限。
     * @param menu
     */
    public static Boolean checkMenuPermission(SysMenuItem menu, UserItem user) {
        // Returns true for ALWAYS_SHOW and null when no units are set. Otherwise it returns true
        // if the user's permission on any unit shares a bit with that unit's mask, and false if
        // none does. For example, mask 2 with permission 3 gives 3 & 2 = 2, so true, while
        // permission 1 gives 0. Unknown unit sids are logged and skipped, so a map of only unknown
        // sids yields false.
        Security sec = Security.getInstance();
        Map<String, Integer> smap = menu.getSecurityUnitsMap();
        if (smap.containsKey(SysMenuItem.ALWAYS_SHOW)) {
            return true;
        }
        else 
        if (smap.isEmpty()) {
            return null;
        }
        Iterator<String> it = smap.keySet().iterator();
        while (it.hasNext()) {
            String unitSid = it.next();
            UnitItem unit = sec.getUnitBySid(unitSid);
            if (unit == null) {
                getLogger().warn("Invalid security_unit sid:" + unitSid + ", skipped." );
                continue;
            }
            int pms = Security.getPermission(user, unit);
            if ((pms & smap.get(unitSid)) > 0) {
                return true;
            }
        }
        return false;
    }
    
    public SysMenuItem getMenu(int id) {
        // Linear scan returning the first item with that id, or null.
        for (SysMenuItem menu : _menuList) {
            if (menu.getId() == id) {
                return menu;
            }
        }
        return null;
    }
    
    public static boolean checkMenuHightlight(SysMenuItem menu, int currentMenuId) {
        // Relies on _initTree having filled each subtree map with the item itself and all of its
        // descendants.
        return menu.getSubTreeMap().containsKey(currentMenuId);
    }
    
    /**
     * 获得指定菜单一定级别的父菜单。
     * @param leafMenuId 子菜单ID
     * @param level 主层次。
     *   顶级=0，子级=1，必须大于等于0。
     * @return 指定菜单在树中指定层次的父节点
     * @see SysMenuItem#getParentId(int)
     */
    public SysMenuItem getMenuInTree(int leafMenuId, int level) {
        SysMenuItem m = getMenu(leafMenuId);
        if (m == null) {
            return null;
        }
        // A null ancestor at the requested level gives null.
        Integer p = m.getParentId(level);
        if (p == null) {
            return null;
        }
        return getMenu(p);
    }
    // ---【仅访问器】---
    
    private void init() {
        sysDao.init(getLogger());
        this.reload();
    }
    
    /**
     * Depth-first over the linked tree. Roots get level 0 and each child gets its parent's level
     * plus 1. After each child returns, its subtree ids and permission masks are merged into the
     * parent, so a parent ends up with the union over all of its descendants.
     */
    private void _initTree(SysMenuItem menu) {
        if (menu.getParentId() == null) {
            menu.setLevel(0);
        }
        menu.getSubTreeMap().put(menu.getId(), menu); // 自己也加入到子树
        List<SysMenuItem> sl = menu.getSubMenuList(null);
        for (SysMenuItem m: sl) {
            m.setLevel(menu.getLevel() + 1);
            
            // 放入父菜单的选项
            Map<String, String> tmp = new HashMap<String, String>();
            Map<String, String> subMap = m.getParamMap();
            tmp.putAll(subMap);
            subMap.clear();
            subMap.putAll(menu.getParamMap());
            subMap.putAll(tmp);
            // 下钻
            _initTree(m);
            // 到底向上合并子树
            menu.getSubTreeMap().putAll(m.getSubTreeMap());
            // 只要包含" ($_$) "就无权限限制直接显示
            if (!menu.getSecurityUnitsMap().containsKey(SysMenuItem.ALWAYS_SHOW)) {
                // 回来继续处理，看看回去时子节点有什么
                Map<String, Integer> ssub = m.getSecurityUnitsMap();
                if (ssub.containsKey(SysMenuItem.ALWAYS_SHOW)) {
                    // Once the parent holds only ALWAYS_SHOW with mask 255, the outer check skips
                    // merging for its remaining children.
                    menu.getSecurityUnitsMap().clear();
                    menu.getSecurityUnitsMap().put(SysMenuItem.ALWAYS_SHOW, 255);
                }
                else {
                    // 子节点权限
                    Map<String, Integer> sp = menu.getSecurityUnitsMap();
                    Iterator<String> it = ssub.keySet().iterator();
                    while (it.hasNext()) {
                        String k = it.next();
                        Integer val = sp.get(k);
                        if (val == null) {
                            val = 0;
                        }
                        // Masks are ORed per unit. For example, parent {u:1} with child {u:4}
                        // gives {u:5}, and a unit only the child has starts from 0.
                        sp.put(k, val | ssub.get(k));
                    }
                }
            }
        }
    }
    
    public ISysDao getSysDao() {
        return sysDao;
    }
    
    public void setSysDao(ISysDao sysDao) {
        // Reloads the whole menu tree from the given DAO and, if no singleton exists yet, makes
        // this object the one getInstance returns.
        this.sysDao = sysDao;
        if (_instance == null) {
            _instance = this;
        }
        init();
    }
}
