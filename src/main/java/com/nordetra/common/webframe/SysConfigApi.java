/*
 * Keeps key-value settings in memory, grouped by owning user id, with -1 for the system-wide
 * group, and loads them through an ISysDao. The DAO class comes from SysDaoClass in
 * config.properties on the classpath; otherwise it is chosen by which DBAccess or Hibernate config
 * resource exists. The constructor then runs init, which prepares the DAO and fills the map
 * through reload. Reads use _cfgMap only, while saves and deletes go to the DAO first and then
 * patch the map. setSysDao injects a DAO and registers the instance when no singleton exists yet.
 */
package com.nordetra.common.webframe;

import com.nordetra.common.Util;
import com.nordetra.common.config.Config;
import com.nordetra.common.security.UserItem;
import com.nordetra.common.webframe.dao.DBAccessDaoAdapter;
import com.nordetra.common.webframe.dao.HibernateDaoAdapter;
import com.nordetra.common.webframe.dao.ISysDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/**
 * 系统配置类。
 * 系统总体配置和用户个性化配置等。<br>
 * 此类<b>不提供</b>数据访问功能，仅提供配置位置和使用功能的的封装。此类不能提供外部构造访问。<br>
 * 调用方式：<br>
 * 获得单一对象 <br>
 * <code>SysConfigApi cfg = SysConfigApi.getInstance();</code><br>
 * 获得指定用户的全部配置<br>
 * <code>Properties p = cfg.getUserConfig(UserApi.getCurrentUserItem());
 * </code><br>
 * 取得应用配置<br>
 * <code>String siteTitle=cfg.getString(&quot;SiteTitile&quot;, null);</code><br>
 * 保存应用配置 <br>
 * <code>cfg.saveUserConfig(null, &quot;SiteTitile&quot;, &quot;测试管理平台v5.0&quot;);</code><br>
 *
 */
public class SysConfigApi {
    // ---【私有字段】---
    
    /**
     * 单件模式类单一实例
     */
    private static SysConfigApi _instance = null;
    /**
     * 各个配置信息在内存中存储的HashMap。
     * <li>Intenger 表示配置隶属 <li>Properties 某用户的该配置KV对集合
     */
    private volatile Map<Integer, Properties> _cfgMap = new HashMap<Integer, Properties>();
    /**
     * 原始数据类型List，仅供构造和刷新时临时使用
     */
    private volatile List<SysConfigItem> _cfgList = new ArrayList<SysConfigItem>();
    /**
     * 系统配置表的DAO
     */
    private ISysDao sysDao;
    
    
    
    // ---【构造和刷新方法】---
    
    /**
     * 私有构造函数，对外部调用不可见
     */
    private SysConfigApi() {
        Config cfg = null;
        try {
            // 默认基于classpath下的config.properties指定DAO类
            cfg = new Config(this.getClass().getResource("/config.properties"));
            // The named class is built with its no-arg constructor. Any failure, such as a missing
            // file or key, leads to the resource checks below.
            sysDao = (ISysDao) Class.forName(cfg.getString("SysDaoClass")).newInstance();
        }
        catch (Exception ex) {
            // DBAccess.properties takes precedence over Hibernate config. If neither resource
            // exists, sysDao stays null and init is skipped, which leaves the map empty.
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
     * 获得SysConfig单一实例，单件模式获得单一实例
     * 
     * @return 新建的 SysConfigApi 单一实例
     */
    public synchronized static SysConfigApi getInstance() {
        // Synchronized so that concurrent first calls build only one instance.
        if (_instance == null) {
            _instance = new SysConfigApi();
        }
        return _instance;
    }
    
    
    /**
     * 刷新中心配置HashMap，新表建好后才替换旧表，读取中的线程不受影响
     */
    public void reload() {
        // Builds a complete new map and swaps both volatile fields at the end. Readers see either
        // the old map or the new one, never a half-filled one.
        Map<Integer, Properties> cfgMap = new HashMap<Integer, Properties>();
        List<SysConfigItem> cfgList = sysDao.getSysConfigItem();
        for (SysConfigItem item: cfgList) {
            // Rows without a key or value are skipped because Properties, a Hashtable, cannot hold
            // null.
            if ((item.getKey() == null) || (item.getValue() == null)) {
                continue;
            }
            Properties prop = cfgMap.get(item.getUserId());
            if (prop == null) {
                prop = new Properties();
                cfgMap.put(item.getUserId(), prop);
            }
            // When a user has the same key twice, the later row wins.
            prop.put(item.getKey(), item.getValue());
        }
        _cfgList = cfgList;
        _cfgMap = cfgMap;
    }
    
    
    /**
     * 获得该用户的全部配置项。
     * 
     * @param user 当前配置隶属用户，<b>null表示取系统整体配置</b>
     * @return 该用户的配置KV对集合。
     *         找不到该用户的配置时返回null。
     */
    public Properties getUserConfig(UserItem user) {
        // Id -1 stands for the system-wide settings. A user with no stored settings gets null.
        int userid = user == null ? -1 : user.getId().intValue();
        return _cfgMap.get(userid);
    }
    
    
    /**
     * 删除指定个人的所有配置 。
     * 
     * @param user 当前配置隶属用户，<b>null表示取系统整体配置</b>
     */
    public void deleteUserConfigAll(UserItem user) {
        sysDao.deleteConfig(user==null?null:user.getId(), null);
        // Only the map entry is dropped; _cfgList keeps the old rows until the next reload.
        _cfgMap.remove(user==null?-1:user.getId());
    }
    
    
    /**
     * 删除指定个人的指定项配置 。
     * 
     * @param user 当前配置隶属用户，<b>null表示取系统整体配置</b>
     * @param key 配置项的关键字
     */
    public void deleteUserConfig(UserItem user, String key) {
        if (key==null) {
            return;
        }
        
        sysDao.deleteConfig(user==null?null:user.getId(), key);
        // Properties methods are synchronized, so this removal is visible to concurrent readers of
        // the same object.
        Properties p = _cfgMap.get(user==null?Integer.valueOf(-1):user.getId());
        if (p != null) {
            p.remove(key);
        }
    }
    
    /**
     * 保存当前配置到数据库并更新<B>系统内存</B>中该配置应用实例的值。<br>
     * 仅对当前用户当前配置有效，不同用户需要切换。
     * 
     * @param user 当前配置隶属用户，<b>null表示取系统整体配置</b>
     * @param key 配置项的关键字
     * @param value 配置项的值
     */
    public void saveUserConfig(UserItem user, String key, String value) {
        // Null keys or values are ignored because Properties cannot store them.
        if ((key == null) || (value == null)) {
            return;
        }
        
        int userId = user == null ? -1 : user.getId().intValue();
        SysConfigItem tbs = null;
        // Searches the rows from the last reload so that an existing key is saved as the same
        // item. New items are not added to _cfgList, so only a reload makes them findable here.
        for (SysConfigItem item: _cfgList) {
            if (item.getUserId() == userId && key.equals(item.getKey())) {
                tbs = item;
                break;
            }
        }
        if (tbs == null) {
            tbs = new SysConfigItem();
            tbs.setUserId(userId);
            tbs.setKey(key);
            tbs.setValue(value);
        }
        else {
            tbs.setValue(value);
        }
        
        // The in-memory value changes only when the DAO reports success.
        if (sysDao.saveConfig(tbs)) {
            Properties p = _cfgMap.get(userId);
            if (p == null) {
                p = new Properties();
                _cfgMap.put(userId, p);
            }
            p.setProperty(key, value);
        }
    }
    
    public String getString(String key, UserItem user) {
        int userid = user == null ? -1 : user.getId().intValue();
        Properties p = _cfgMap.get(userid);
        return p == null ? null : p.getProperty(key);
    }
    
    /**
     * The default applies both when the user has no settings and when the key is missing.
     */
    public String getString(String key, String defaultValue, UserItem user) {
        int userid = user == null ? -1 : user.getId().intValue();
        Properties p = _cfgMap.get(userid);
        return p == null ? defaultValue : p.getProperty(key 
                                                       , defaultValue);
    }
    
    public int getInt(String key, UserItem user) {
        // A missing key reads as 0. A stored value that is not numeric throws
        // NumberFormatException.
        return Integer.parseInt(getString(key, "0", user));
    }
    
    public int getInt(String key, int defaultValue, UserItem user) {
        return Integer.parseInt(getString(key 
                                          , Integer.toString(defaultValue)
                                          , user));
    }
    
    public boolean getBoolean(String key, UserItem user) {
        // Anything other than "true" (in any case) reads as false.
        return Boolean.parseBoolean(getString(key, "false", user));
    }
    
    public boolean getBoolean(String key, boolean defaultValue, UserItem user) {
        return Boolean.parseBoolean(getString(key 
                                              , Boolean.toString(defaultValue)
                                              , user));
    }
    
    public List<String> getList(String key, UserItem user) {
        String v = getString(key, null, user);
        // Lists are stored in brackets and split on commas after the brackets are removed. For
        // example, "[x,y]" gives [x, y], while "x,y" gives null.
        if (v == null || (!v.startsWith("[") || !v.endsWith("]"))) {
            return null;
        }
        v = v.substring(1, v.length()-1);
        try {
            return Util.String2List(v, ",", String.class, true);
        } 
        catch (Exception ex) {
            LogFactory.getLog(SysConfigApi.class).error("Invalid list config : " + key, ex);
            return null;
        }
    }
    
    public List<String> getList(String key, List<String> defaultValue, UserItem user) {
        List<String> ret = getList(key, user);
        return ret == null ? defaultValue : ret;
    }
    
    public Map<String, String> getMap(String key, UserItem user) {
        String v = getString(key, null, user);
        // Maps are stored in braces as comma-separated key=value pairs. For example, "{a=1,b=2}"
        // gives {a=1, b=2}, and a value without braces gives null.
        if (v == null || (!v.startsWith("{") || !v.endsWith("}"))) {
            return null;
        }
        v = v.substring(1, v.length()-1);
        try {
            return Util.String2Map(v, ",", "=", String.class, String.class, null, true);
        } 
        catch (Exception ex) {
            LogFactory.getLog(SysConfigApi.class).error("Invalid map config : " + key, ex);
            return null;
        }
    }
    
    public Map<String, String> getMap(String key, Map<String, String> defaultValue, UserItem user) {
        Map<String, String> ret = getMap(key, user);
        return ret == null ? defaultValue : ret;
    }
    
    
    
    // ---【仅访问器】---
    
    private void init() {
        // The DAO gets its logger before the first load.
        sysDao.init(LogFactory.getLog(SysConfigApi.class));
        this.reload();
    }
    
    
    public ISysDao getSysDao() {
        return sysDao;
    }
    
    
    /**
     * Reloads all settings from the injected DAO and, if no singleton exists yet, makes this
     * object the one getInstance returns.
     */
    public void setSysDao(ISysDao sysDao) {
        this.sysDao = sysDao;
        if (_instance == null) {
            _instance = this;
        }
        init();
    }
}
