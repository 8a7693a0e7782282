/*
 * Tests the Security singleton with the DAO named in the test configuration. init runs once with
 * RecordingUser as the user class, and before each test the security tables are cleared and
 * reloaded. The helpers save through Security and return the copy Security holds. The tests cover
 * stored password form and login callbacks, permissions combined across roles, replacing a role's
 * permissions, updates and deletes, lookups by id, name and sid, and paged, sorted lists.
 */
package com.nordetra.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nordetra.common.TestDb;
import com.nordetra.common.dbaccess.DBAccess;
import com.nordetra.common.security.dao.DBAccessDaoAdapter;
import com.nordetra.common.security.dao.ISecurityDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Security through the DAO that the test /config.properties names (the DBAccess DAO).
 */
public class SecurityTest {
    /**
     * Captured once in chooseDao, before any test runs.
     */
    private static ISecurityDao configuredDao;
    private Security sec;

    /**
     * User class given to Security.init. onLogin appends "name:success:userObj" to a static list
     * shared by all instances, which a test clears before use.
     */
    public static class RecordingUser extends UserItem {
        static List<String> logins = new ArrayList<String>();

        public void onLogin(boolean succ, Object userObj) {
            logins.add(getUsername() + ":" + succ + ":" + userObj);
        }
    }

    @BeforeClass
    public static void chooseDao() {
        // With this class passed to init, users that Security builds are RecordingUser instances,
        // as configuredDaoIsChosenAndInitialised checks.
        Security.init(RecordingUser.class, null);
        configuredDao = Security.getInstance().getSecurityDao();
    }

    @Before
    public void reset() throws Exception {
        TestDb.reset("security_unit", "security_role", "security_user", "security_ru");
        sec = Security.getInstance();
        // The tables were just emptied, so reloading makes Security drop any units, roles or users
        // left from an earlier test.
        sec.reloadUnit();
        sec.reloadRole();
        sec.reloadUser();
    }

    private UnitItem unit(String sid, String name) {
        UnitItem unit = new UnitItem();
        unit.setSid(sid);
        unit.setName(name);
        unit.setDescription(name + " unit");
        assertTrue(sec.saveUnit(unit));
        return sec.getUnitBySid(sid);
    }

    private RoleItem role(String name, UnitItem unit, int permission) {
        RoleItem role = new RoleItem();
        role.setName(name);
        role.setDescription(name + " role");
        role.addUnit(unit, permission);
        assertTrue(sec.saveRole(role));
        return sec.getRoleByName(name);
    }

    private UserItem user(String name, String password, RoleItem... roles) {
        UserItem user = new RecordingUser();
        user.setUsername(name);
        user.setPassword(password);
        for (RoleItem r : roles) {
            user.addRole(r);
        }
        assertTrue(sec.saveUser(user, null));
        return sec.getUserByName(name);
    }

    @Test
    public void configuredDaoIsChosenAndInitialised() {
        assertTrue(configuredDao instanceof DBAccessDaoAdapter);
        user("ann", "pw");
        assertTrue(sec.getUserByName("ann") instanceof RecordingUser);
    }

    @Test
    public void loginChecksTheStoredPasswordAndCallsOnLogin() {
        user("ann", "secret");
        // The password is stored as "*" followed by a fixed 32-digit hex value, never as the plain
        // text.
        assertEquals("*" + "5eb65d433a752f20d1da4eb86c784c8a", sec.getUserByName("ann").getPasswordEncrypted());
        RecordingUser.logins.clear();

        UserItem ann = sec.login("ann", "secret", "s1");
        assertNotNull(ann);
        assertEquals("ann", ann.getUsername());
        assertNull(sec.login("ann", "wrong", "s2"));
        assertNull(sec.login("nobody", "secret", "s3"));
        // Every login attempt calls onLogin once, in order, with its third argument. This includes
        // the wrong password and the unknown user name, which both give false.
        assertEquals("[ann:true:s1, ann:false:s2, nobody:false:s3]", RecordingUser.logins.toString());
    }

    @Test
    public void permissionsOfTheUsersRolesAreOred() {
        UnitItem orders = unit("orders", "Orders");
        UnitItem stock = unit("stock", "Stock");
        RoleItem reader = role("reader", orders, Security.READ);
        RoleItem editor = role("editor", orders, Security.ADD | Security.MODIFY);
        user("ann", "pw", reader, editor);

        UserItem ann = sec.getUserByName("ann");
        orders = sec.getUnitBySid("orders");
        assertEquals(2, ann.getRoleList().size());
        // Both roles grant on the same unit, so the result is READ from one role ORed with
        // ADD|MODIFY from the other. A unit no role grants gives NA, and so does a null user. D is
        // granted by neither role, so hasPermission is false for it.
        assertEquals(Security.R | Security.A | Security.M, Security.getPermission(ann, orders));
        assertEquals(Security.NA, Security.getPermission(ann, sec.getUnitBySid("stock")));
        assertEquals(Security.READ, Security.getPermission(sec.getRoleByName("reader"), orders));
        assertEquals(Security.NA, Security.getPermission((UserItem) null, orders));
        assertTrue(Security.hasPermission(Security.getPermission(ann, orders), Security.R | Security.M));
        assertFalse(Security.hasPermission(Security.getPermission(ann, orders), Security.D));
        assertNotNull(stock);
    }

    @Test
    public void saveReplacesRolePermissionsAndDeletesReload() {
        UnitItem orders = unit("orders", "Orders");
        RoleItem clerk = role("clerk", orders, Security.READ);
        // The map is cleared and refilled before saving, so the stored permission must be DELETE
        // alone, not DELETE merged with READ.
        clerk.getUnitMap().clear();
        clerk.addUnit(orders, Security.DELETE);
        clerk.setDescription("changed");
        assertTrue(sec.saveRole(clerk));
        assertEquals("changed", sec.getRoleById(clerk.getId()).getDescription());
        assertEquals(Security.DELETE, Security.getPermission(sec.getRoleByName("clerk"), sec.getUnitBySid("orders")));

        UserItem ann = user("ann", "pw", sec.getRoleByName("clerk"));
        ann.setPassword("new");
        // Saving a user that already exists updates it: there is still one user, the new password
        // logs in, and the role list still has one entry.
        assertTrue(sec.saveUser(ann, null));
        assertEquals(1, sec.getUserAll().size());
        assertNotNull(sec.login("ann", "new", null));
        assertEquals(1, sec.getUserByName("ann").getRoleList().size());

        assertTrue(sec.deleteUser(sec.getUserByName("ann"), null));
        assertTrue(sec.deleteRole(sec.getRoleByName("clerk")));
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        // Read straight from the table with DBAccess: deleting the user and the role must leave no
        // rows in security_ru.
        assertEquals(0, dba.count("security_ru", null));
        dba.close();
        assertTrue(sec.deleteUnit(sec.getUnitBySid("orders")));
        assertTrue(sec.getUserAll().isEmpty());
        assertTrue(sec.getRoleAll().isEmpty());
        assertTrue(sec.getUnitAll().isEmpty());
    }

    @Test
    public void deletingAUnitKeepsTheRolesOtherPermissions() {
        UnitItem orders = unit("orders", "Orders");
        RoleItem reader = role("reader", orders, Security.READ);
        reader.addUnit(unit("stock", "Stock"), Security.READ);
        assertTrue(sec.saveRole(reader));
        assertTrue(sec.deleteUnit(sec.getUnitBySid("stock")));

        reader = sec.getRoleByName("reader");
        reader.setDescription("changed");
        assertTrue(sec.saveRole(reader));
        sec.reloadRole();
        assertEquals(1, sec.getRoleByName("reader").getUnitMap().size());
        assertEquals(Security.READ, Security.getPermission(sec.getRoleByName("reader"), sec.getUnitBySid("orders")));
    }

    @Test
    public void findsAndPagesSortedLists() {
        UnitItem b = unit("b", "Beta");
        UnitItem a = unit("a", "Alpha");
        unit("c", "Gamma");
        RoleItem r = role("reader", a, Security.READ);
        user("carl", "pw", r);
        user("ann", "pw");
        user("bob", "pw");

        assertEquals("a", sec.getUnitById(a.getId()).getSid());
        assertEquals(b.getId(), sec.getUnitByName("Beta").getId());
        assertEquals("reader", sec.getRoleById(r.getId()).getName());
        UserItem bob = sec.getUserByName("bob");
        // The lookup by id must return the same instance as the lookup by name.
        assertSame(bob, sec.getUserById(bob.getId()));
        assertNull(sec.getUnitBySid("zz"));

        // The arguments are offset, count, sort field and ascending. A null field keeps creation
        // order (b then a). Sorting "sid" descending gives c, b. By name ascending (Alpha, Beta,
        // Gamma) from offset 1 gives b, c. The field name "USERNAME" also works, and an unset
        // field "realname" still returns all rows. An offset at or past the end gives an empty
        // list.
        assertEquals("[b, a]", sids(sec.getUnitList(0, 2, null, true)));
        assertEquals("[c, b]", sids(sec.getUnitList(0, 2, "sid", false)));
        assertEquals("[b, c]", sids(sec.getUnitList(1, 5, "name", true)));
        assertEquals("ann", sec.getUserList(0, 1, "username", true).get(0).getUsername());
        assertEquals("carl", sec.getUserList(0, 3, "USERNAME", false).get(0).getUsername());
        assertEquals(3, sec.getUserList(0, 3, "realname", true).size());
        assertEquals("reader", sec.getRoleList(0, 3, "name", true).get(0).getName());
        assertTrue(sec.getUserList(3, 2, "username", true).isEmpty());
        assertTrue(sec.getRoleList(1, 2, null, true).isEmpty());
    }

    private static String sids(List<UnitItem> units) {
        List<String> l = new ArrayList<String>();
        for (UnitItem u : units) {
            l.add(u.getSid());
        }
        return l.toString();
    }
}
