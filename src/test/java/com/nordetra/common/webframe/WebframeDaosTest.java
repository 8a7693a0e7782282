/*
 * Runs the same round trip over config, menus and logs twice, once through HibernateDaoAdapter and
 * once through SpringDaoAdapter, by handing each DAO to the singleton SysConfigApi, SysMenuApi and
 * SysLogApi. Because the APIs are singletons, setSysDao changes the DAO seen by every later caller
 * in the same JVM.
 */
package com.nordetra.common.webframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordetra.common.TestDb;
import com.nordetra.common.webframe.dao.HibernateDaoAdapter;
import com.nordetra.common.webframe.dao.ISysDao;
import com.nordetra.common.webframe.dao.SpringDaoAdapter;

import java.util.Collections;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.junit.Before;
import org.junit.Test;

/**
 * Config, menus and logs through the Hibernate DAO and through the Spring DAO.
 */
public class WebframeDaosTest {

    @Before
    public void reset() throws Exception {
        // Clears the three tables and loads WebframeTest's six-row menu fixture before each DAO is
        // tried.
        TestDb.reset("sys_config", "sys_menu", "sys_log");
        WebframeTest.insertMenus();
    }

    private void roundTrip(ISysDao dao) throws Exception {
        SysConfigApi cfg = SysConfigApi.getInstance();
        cfg.setSysDao(dao);
        cfg.saveUserConfig(null, "title", "Site");
        cfg.saveUserConfig(null, "title", "Site 2");
        // reload re-reads the store, so the check sees what was persisted: the second save for the
        // key replaced the first.
        cfg.reload();
        assertEquals("Site 2", cfg.getString("title", null));
        cfg.deleteUserConfig(null, "title");
        cfg.reload();
        assertNull(cfg.getString("title", null));

        SysMenuApi menus = SysMenuApi.getInstance();
        menus.setSysDao(dao);
        assertEquals("[Root A, Root B, Root C]", WebframeTest.names(menus.getRootMenuList(null)));
        assertEquals("[Child A1, Child A2]", WebframeTest.names(menus.getMenu(1).getSubMenuList(null)));
        assertEquals(5, menus.getMenu(4).getEndMrlId());

        SysLogApi logs = SysLogApi.getInstance();
        logs.setSysDao(dao);
        logs.addLog("ann", "127.0.0.1", 1000L, 1, "login", Collections.singletonMap("k", "v"));
        logs.addLog("bob", "127.0.0.1", 2000L, 2, "view", null);
        assertEquals(2, WebframeTest.logCount());
        logs.deleteLog(WebframeTest.logId("bob"));
        assertEquals(1, WebframeTest.logCount());

        logs.addLog("ann", "127.0.0.1", 3000L, 2, "edit", null);
        assertEquals(2, logs.getSysLogCount("WHERE userName=?", "ann"));
        assertEquals(1, logs.getSysLogCount("WHERE type=?", 2));
        // Offset 1 and page size 5 over ann's two rows ordered by ts skip the 1000 row and leave
        // only the 3000 "edit" row.
        List<SysLogItem> page = logs.getSysLogList(1, 5, "WHERE userName=? ORDER BY ts", "ann");
        assertEquals(1, page.size());
        assertEquals("edit", page.get(0).getDescription());
    }

    @Test
    public void hibernateDao() throws Exception {
        roundTrip(new HibernateDaoAdapter());
    }

    @Test
    public void springDao() throws Exception {
        SpringDaoAdapter dao = new SpringDaoAdapter();
        // configure() reads the default Hibernate configuration from the classpath, giving the
        // Spring DAO its own session factory.
        dao.setSessionFactory(new Configuration().configure().buildSessionFactory());
        roundTrip(dao);
    }
}
