/*
 * A singleton for writing, deleting, counting and listing log rows through an ISysDao, chosen as
 * in the other Sys*Api classes: SysDaoClass in config.properties, or else DBAccess or Hibernate
 * config found on the classpath. The row class defaults to SysLogItem and can be replaced through
 * the static init. The private init passes the logger and that class to the DAO. The field-based
 * addLog builds a row of that class reflectively and flattens its parameter map into one string.
 */
package com.nordetra.common.webframe;

import com.nordetra.common.Util;
import com.nordetra.common.config.Config;
import com.nordetra.common.webframe.dao.DBAccessDaoAdapter;
import com.nordetra.common.webframe.dao.HibernateDaoAdapter;
import com.nordetra.common.webframe.dao.ISysDao;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 系统日志类。<br>
 * 此类<b>不提供</b>数据访问功能，仅提供日志插入和删除等功能。<br>
 * 此类不提供外部构造访问，通过单一实例使用。<br>
 * 调用方式：<br>
 *  增加日志 <br>
 * <code>SysLogApi l = SysLogApi.getInstance();</code><br>
 * <p>
 * 也可使用自己的日志表对象接管构造。<br>
 * <code>SysLogApi.init(LogTable.class);</code>
 * </p>
 *
 */
public class SysLogApi {
    /**
     * 单件模式类单一实例
     */
    private static SysLogApi _instance = null;
    
    private static Class sysLogItemClass = SysLogItem.class;
    
    /**
     * 日志表的DAO
     */
    private ISysDao sysDao;
    
    
    // ---【构造和刷新方法】---
    
    public static void init(Class sysLogItemClass) {
        // A null class keeps the current one.
        if (sysLogItemClass != null) {
            SysLogApi.sysLogItemClass = sysLogItemClass;
        }
        // With no instance yet, the class is only stored and reaches the DAO when the singleton is
        // built.
        if (_instance != null) {
            _instance.init();
        }
    }
    
    public static Log getLogger() {
        return LogFactory.getLog(SysLogApi.class);
    }

    
    /**
     * 私有构造函数，对外部调用不可见
     */
    private SysLogApi() {
        Config cfg = null;
        try {
            // 默认基于classpath下的config.properties指定DAO类
            cfg = new Config(this.getClass().getResource("/config.properties"));
            // Any failure here, including a missing config file or key, leads to the resource
            // checks below.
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
        
        // If no DAO was found, init is skipped.
        if (sysDao != null) {
            init();
        }
    }
    
    /**
     * 获得SysLog单一实例，单件模式获得单一实例
     * 
     * @return 新建的 SysLogApi 单一实例
     */
    public synchronized static SysLogApi getInstance() {
        if (_instance == null) {
            _instance = new SysLogApi();
        }
        return _instance;
    }
    
    
    /**
     * 添加日志
     */
    public void addLog(SysLogItem log) {
        sysDao.addLog(log);
    }
    
    public void addLog(String username 
                       , String ip 
                       , long ts
                       , int type 
                       , String description 
                       , Map<?, ?> param) {
        try {
            // The row class needs an accessible no-arg constructor and must be a SysLogItem.
            // Otherwise the exception is logged and the entry is dropped.
            SysLogItem item = (SysLogItem) sysLogItemClass.newInstance();
            item.setUserName(username);
            item.setIp(ip);
            item.setTs(ts);
            item.setType(type);
            item.setDescription(description);
            // Map entries are joined with ',' and each key and value with '='.
            item.setParam(Util.Map2String(param, ",", "=", true));
            addLog(item);
        }
        catch (Exception ex) {
            getLogger().error("Can not instant SysLogItem class : " + sysLogItemClass.getName(), ex);
        }
    }
    
    public void deleteLog(int logId) {
        sysDao.deleteLog(logId);
    }
    
    
    // ---【仅访问器】---
    
    private void init() {
        // The DAO is initialised before it receives the row class.
        sysDao.init(getLogger());
        sysDao.setSysLogClass(sysLogItemClass);
    }
    
    public ISysDao getSysDao() {
        return sysDao;
    }
    
    public void setSysDao(ISysDao sysDao) {
        // Each call re-runs init on the given DAO, so the row class set through init(Class)
        // carries over.
        this.sysDao = sysDao;
        if (_instance == null) {
            _instance = this;
        }
        init();
    }
    
    public long getSysLogCount(String query, Object... values) {
        return this.sysDao.getSysLogCount(query, values);
    }
    
    public List<SysLogItem> getSysLogList(int start, int count, String query, Object... values) {
        return this.sysDao.getSysLogList(start, count, query, values);
    }

    
}
