/*
 * Tests SysConfigApi, SysMenuApi and SysLogApi through the DBAccess DAO that the test
 * configuration selects, resetting the config, menu, log and security tables before each test. The
 * static helpers write and read those tables directly through DBAccess and are shared with
 * WebframeDaosTest, which loads the same menu fixture. Config values are stored as strings and
 * checked through each typed getter, menus are checked for ordering, ancestry and filtering by the
 * user's unit permissions, and logs for paging, counting and parameter encoding.
 */
package com.nordetra.common.webframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordetra.common.TestDb;
import com.nordetra.common.dbaccess.DBAccess;
import com.nordetra.common.security.RoleItem;
import com.nordetra.common.security.Security;
import com.nordetra.common.security.UnitItem;
import com.nordetra.common.security.UserItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Config, menus and logs through the DAO that the test /config.properties names (DBAccess).
 */
public class WebframeTest {

    @Before
    public void reset() throws Exception {
        TestDb.reset("sys_config", "sys_menu", "sys_log", "security_unit", "security_role", "security_user",
                "security_ru");
    }

    /**
     * Each statement must report success; the failing statement's text becomes the assertion
     * message.
     */
    static void sql(String... statements) {
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        for (String s : statements) {
            assertTrue(s, dba.update(s));
        }
        dba.close();
    }

    /**
     * Three roots A, B and C, two children under A and one under B; disporder and runorder differ
     * so display and run order can be told apart, and security_units mixes orders:R, stock:RA,
     * NULL and empty.
     */
    static void insertMenus() {
        sql("INSERT INTO sys_menu(id,parent,name,mrl,param,disporder,runorder,security_units) VALUES"
                + "(1,NULL,'Root A','','a=1',2,2,'orders:R'),"
                + "(2,1,'Child A1','http://x/a1','b=2',1,2,'orders:R'),"
                + "(3,1,'Child A2','http://x/a2',NULL,2,1,'stock:RA'),"
                + "(4,NULL,'Root B','5',NULL,1,1,NULL),"
                + "(5,4,'Child B1','http://x/b1',NULL,1,1,''),"
                + "(6,NULL,'Root C','http://x/c',NULL,3,3,NULL)");
    }

    static int logCount() {
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        // A null condition counts every row.
        int n = dba.count("sys_log", null);
        dba.close();
        return n;
    }

    static int logId(String username) throws Exception {
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        PreparedStatement ps = dba.getConnection().prepareStatement("SELECT id FROM sys_log WHERE username=?");
        ps.setString(1, username);
        ResultSet rs = ps.executeQuery();
        // Fails when the user has no log row; with several rows the first one returned is used.
        assertTrue(rs.next());
        int id = rs.getInt(1);
        dba.close();
        return id;
    }

    static String names(List<SysMenuItem> menus) {
        List<String> l = new ArrayList<String>();
        for (SysMenuItem m : menus) {
            l.add(m.getName());
        }
        // Sorted so contents can be compared whatever order the API returned them in.
        Collections.sort(l);
        return l.toString();
    }

    private static UserItem user(int id) {
        // Only the id is set, which is what per-user config values are keyed on.
        UserItem u = new UserItem();
        u.setId(id);
        return u;
    }

    @Test
    public void configIsStoredPerOwnerAndSurvivesReload() {
        SysConfigApi cfg = SysConfigApi.getInstance();
        assertTrue(cfg.getSysDao() instanceof com.nordetra.common.webframe.dao.DBAccessDaoAdapter);
        UserItem ann = user(5);
        cfg.saveUserConfig(null, "title", "Site");
        cfg.saveUserConfig(null, "n", "42");
        cfg.saveUserConfig(null, "flag", "true");
        // %2C inside a list element stands for a comma, so this reads back as the two elements a
        // and "b,c".
        cfg.saveUserConfig(null, "list", "[a,b%2Cc]");
        cfg.saveUserConfig(null, "map", "{k=v,x=y}");
        cfg.saveUserConfig(null, "plain", "abc");
        // Malformed values: a list with no closing bracket, a lone closing bracket, and a map with
        // no closing brace.
        cfg.saveUserConfig(null, "halflist", "[a,b");
        cfg.saveUserConfig(null, "lone", "]");
        cfg.saveUserConfig(null, "halfmap", "{k=v");
        cfg.saveUserConfig(ann, "theme", "dark");
        // A second save for the same owner and key replaces the first, leaving light.
        cfg.saveUserConfig(ann, "theme", "light");
        cfg.reload();

        assertEquals("Site", cfg.getString("title", null));
        assertEquals("light", cfg.getString("theme", ann));
        // A null owner reads global values only, so ann's theme is not visible.
        assertNull(cfg.getString("theme", null));
        assertEquals("none", cfg.getString("missing", "none", ann));
        assertEquals(42, cfg.getInt("n", null));
        assertEquals(7, cfg.getInt("missing", 7, null));
        // Without a default, a missing int reads as 0 and a missing boolean as false.
        assertEquals(0, cfg.getInt("missing", null));
        assertTrue(cfg.getBoolean("flag", null));
        assertFalse(cfg.getBoolean("missing", null));
        assertTrue(cfg.getBoolean("missing", true, null));
        assertEquals(Arrays.asList("a", "b,c"), cfg.getList("list", null));
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("k", "v");
        map.put("x", "y");
        assertEquals(map, cfg.getMap("map", null));
        // abc is neither bracketed nor braced, so getList returns the supplied default and getMap
        // returns null.
        assertEquals(Arrays.asList("d"), cfg.getList("plain", Arrays.asList("d"), null));
        assertNull(cfg.getMap("plain", null));
        // "[a,b" lacks its closing bracket and falls back to the default; "]" yields null both as
        // a list and as a map.
        assertEquals(Arrays.asList("d"), cfg.getList("halflist", Arrays.asList("d"), null));
        assertNull(cfg.getList("lone", null));
        assertNull(cfg.getMap("halfmap", null));
        assertNull(cfg.getMap("lone", null));
        assertEquals("light", cfg.getUserConfig(ann).getProperty("theme"));
        // An owner with no stored values gets null, not empty properties.
        assertNull(cfg.getUserConfig(user(6)));

        cfg.deleteUserConfig(ann, "theme");
        assertNull(cfg.getString("theme", ann));
        // Removes every global key at once; they are gone before reload and stay gone after it.
        cfg.deleteUserConfigAll(null);
        assertNull(cfg.getString("title", null));
        cfg.reload();
        assertNull(cfg.getString("theme", ann));
        assertNull(cfg.getString("title", null));
        assertNull(cfg.getUserConfig(null));
    }

    @Test
    public void menusFormATreeFilteredByPermission() {
        // Builds unit orders, a reader role with READ on it, and user ann holding that role;
        // nobody, id 99, has no roles.
        Security sec = Security.getInstance();
        UnitItem orders = new UnitItem();
        orders.setSid("orders");
        sec.saveUnit(orders);
        RoleItem reader = new RoleItem();
        reader.setName("reader");
        reader.addUnit(sec.getUnitBySid("orders"), Security.READ);
        sec.saveRole(reader);
        UserItem ann = new UserItem();
        ann.setUsername("ann");
        ann.addRole(sec.getRoleByName("reader"));
        sec.saveUser(ann, null);
        ann = sec.getUserByName("ann");
        UserItem nobody = user(99);
        insertMenus();

        SysMenuApi api = SysMenuApi.getInstance();
        // Reloads after the fixture insert so the singleton sees the new rows.
        api.reload();
        SysMenuItem a = api.getMenu(1);
        List<SysMenuItem> roots = api.getRootMenuList(null);
        // Roots come in descending disporder: C (3), A (2), B (1); children likewise, so A2 (2)
        // precedes A1 (1).
        assertEquals("Root C", roots.get(0).getName());
        assertEquals("Root A", roots.get(1).getName());
        assertEquals("Child A2", a.getSubMenuList(null).get(0).getName());
        assertEquals("[Root A, Root B, Root C]", names(api.getRootMenuList(null)));
        assertEquals("[Child A1, Child A2]", names(a.getSubMenuList(null)));
        // ann holds orders:R, so she sees A1 but not A2, which needs stock:RA.
        assertEquals("[Child A1]", names(a.getSubMenuList(ann)));
        assertEquals("[Root A, Root B, Root C]", names(api.getRootMenuList(ann)));
        // Menus with NULL security units are open to anyone, so nobody still sees B and C but not
        // A.
        assertEquals("[Root B, Root C]", names(api.getRootMenuList(nobody)));
        assertEquals("[]", names(a.getSubMenuList(nobody)));
        assertEquals("[]", names(SysMenuApi.checkMenuList(Arrays.asList(a, api.getMenu(6)), nobody)));

        // Run order is ascending runorder: B (1), A (2), C (3).
        List<SysMenuItem> run = api.getRootMenuListInRunOrder(null);
        assertEquals("Root B", run.get(0).getName());
        assertEquals("Root C", run.get(2).getName());
        // The second argument is the depth in menu 2's path from its root: 0 gives root A (1), 1
        // gives menu 2 itself; an unknown id gives null.
        assertEquals(1, api.getMenuInTree(2, 0).getId());
        assertEquals(2, api.getMenuInTree(2, 1).getId());
        assertNull(api.getMenuInTree(42, 0));
        // True for a menu in a's subtree, false for menu 5, which lies under Root B.
        assertTrue(SysMenuApi.checkMenuHightlight(a, 2));
        assertFalse(SysMenuApi.checkMenuHightlight(a, 5));

        // For ann, A2 is hidden and the end is A1 (2); unfiltered it is A2 (3), the first child in
        // display order; childless root C ends at itself (6).
        assertEquals(2, a.getEndMrlId(ann));
        assertEquals(3, a.getEndMrlId(null));
        assertEquals(5, api.getMenu(4).getEndMrlId(ann));
        assertEquals(6, api.getMenu(6).getEndMrlId());
        // Children inherit the parent's a=1 and add their own b=2; menu 3, with a NULL param,
        // still gets a=1.
        assertEquals("1", api.getMenu(2).getParamMap().get("a"));
        assertEquals("2", api.getMenu(2).getParamMap().get("b"));
        assertEquals("1", api.getMenu(3).getParamMap().get("a"));
    }

    @Test
    public void logsAreAddedDeletedAndListed() throws Exception {
        SysLogApi logs = SysLogApi.getInstance();
        SysLogItem item = new SysLogItem();
        item.setUserName("ann");
        item.setIp("127.0.0.1");
        item.setTs(1000L);
        item.setDescription("login");
        item.setType(1);
        logs.addLog(item);
        Map<String, String> param = new LinkedHashMap<String, String>();
        param.put("page", "a b");
        param.put("id", "7");
        logs.addLog("bob", "10.0.0.1", 2000L, 2, "view", param);

        assertEquals(2, logs.getSysLogList(0, 10, null).size());
        assertEquals(2, logs.getSysLogCount(null));
        assertEquals(1, logs.getSysLogCount("WHERE type=2"));
        // Offset 1 and size 1 with no condition return the second row, bob's.
        List<SysLogItem> list = logs.getSysLogList(1, 1, null);
        assertEquals(1, list.size());
        SysLogItem bob = list.get(0);
        assertEquals("bob", bob.getUserName());
        assertEquals("10.0.0.1", bob.getIp());
        assertEquals(2000L, bob.getTs());
        assertEquals(2, bob.getType());
        assertEquals("view", bob.getDescription());
        // The map is stored as key=value pairs joined by commas in insertion order, with the space
        // in "a b" written as %20.
        assertEquals("page=a%20b,id=7", bob.getParam());
        assertEquals(bob.getId(), logId("bob"));
        // A page size of 0 still returns the one matching row.
        list = logs.getSysLogList(0, 0, "WHERE type=2 ORDER BY ts");
        assertEquals(1, list.size());
        assertEquals(bob.getId(), list.get(0).getId());
        // An invalid condition yields null rather than an exception.
        assertNull(logs.getSysLogList(0, 10, "WHERE nosuchcolumn=1"));

        logs.deleteLog(bob.getId());
        list = logs.getSysLogList(0, 10, null);
        assertEquals(1, list.size());
        assertEquals("ann", list.get(0).getUserName());
    }
}
