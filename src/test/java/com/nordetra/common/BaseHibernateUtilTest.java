/*
 * Runs BaseHibernateUtil's static helpers against the real database. It covers saving, loading,
 * counting, updating and deleting UnitItem rows, and HQL, SQL and criteria queries with paging. It
 * also checks a thread-bound transaction and that a failed write leaves nothing behind.
 */
package com.nordetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordetra.common.security.UnitItem;
import com.nordetra.common.webframe.SysLogItem;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.junit.Before;
import org.junit.Test;

public class BaseHibernateUtilTest {

    @Before
    public void reset() throws Exception {
        // Recreates the schema and empties both tables before each test, so every count below
        // starts from zero.
        TestDb.reset("security_unit", "sys_log");
    }

    private static UnitItem unit(String sid, String name) {
        UnitItem u = new UnitItem();
        u.setSid(sid);
        u.setName(name);
        return u;
    }

    @Test
    public void readsCountsAndWrites() {
        // save returns the generated key, which is used below to load the row back by id.
        Integer a = (Integer) BaseHibernateUtil.save(unit("a", "Alpha"));
        BaseHibernateUtil.save(unit("b", "Beta"));
        UnitItem c = unit("c", "Gamma");
        BaseHibernateUtil.saveOrUpdate(c);
        // saveOrUpdate on a new unit inserts it and writes the generated id back into the object.
        assertTrue(c.getId() > 0);

        assertEquals(3, BaseHibernateUtil.load(UnitItem.class).size());
        // true asks for descending name order: Gamma, Beta, Alpha.
        List<?> desc = BaseHibernateUtil.load(UnitItem.class, "name", true);
        assertEquals("Gamma", ((UnitItem) desc.get(0)).getName());
        assertEquals("Alpha", ((UnitItem) BaseHibernateUtil.load(UnitItem.class, a)).getName());
        // A missing id gives null, not an exception.
        assertNull(BaseHibernateUtil.load(UnitItem.class, -5));
        assertEquals(1, BaseHibernateUtil.load("FROM UnitItem WHERE sid='b'").size());

        DetachedCriteria dc = DetachedCriteria.forClass(UnitItem.class).addOrder(Order.asc("sid"));
        assertEquals(3, BaseHibernateUtil.load(dc).size());
        // All three names end in 'a', so the criteria match a, b and c by sid. Offset 1 with at
        // most 5 rows skips a and leaves b and c.
        List<?> page = BaseHibernateUtil.load(DetachedCriteria.forClass(UnitItem.class)
                .add(Restrictions.like("name", "%a")).addOrder(Order.asc("sid")), 1, 5);
        assertEquals(2, page.size());
        assertEquals("c", ((UnitItem) page.get(1)).getSid());
        assertEquals(3, BaseHibernateUtil.loadAsSql("SELECT id, sid FROM security_unit").size());
        assertEquals(3, BaseHibernateUtil.getLongCount("SELECT COUNT(*) FROM security_unit"));
        assertEquals(1, BaseHibernateUtil.getCountHql("SELECT COUNT(*) FROM UnitItem WHERE sid='a'"));
        assertEquals(3, BaseHibernateUtil.getCount(UnitItem.class));

        c.setName("Gamma2");
        BaseHibernateUtil.update(c);
        assertEquals("Gamma2", ((UnitItem) BaseHibernateUtil.load(UnitItem.class, c.getId())).getName());
        BaseHibernateUtil.delete(c);
        assertEquals(2, BaseHibernateUtil.getCount(UnitItem.class));
        // excuteHql returns the number of rows the bulk statement touched.
        assertEquals(1, BaseHibernateUtil.excuteHql("DELETE FROM UnitItem WHERE sid='b'"));
        assertEquals(1, BaseHibernateUtil.getCount(UnitItem.class));
    }

    @Test
    public void threadTransactionCommitsOrRollsBack() {
        BaseHibernateUtil.beginTransaction();
        BaseHibernateUtil.currentSession().save(unit("kept", "Kept"));
        BaseHibernateUtil.commitTransaction();
        BaseHibernateUtil.closeSession();

        BaseHibernateUtil.beginTransaction();
        BaseHibernateUtil.currentSession().save(unit("dropped", "Dropped"));
        // The flush sends the insert to the database before the rollback, so the rollback has to
        // undo a written row, not just drop a pending one.
        BaseHibernateUtil.currentSession().flush();
        BaseHibernateUtil.rollbackTransaction();
        BaseHibernateUtil.closeSession();

        assertEquals(1, BaseHibernateUtil.getCountHql("SELECT COUNT(*) FROM UnitItem WHERE sid='kept'"));
        assertEquals(0, BaseHibernateUtil.getCountHql("SELECT COUNT(*) FROM UnitItem WHERE sid='dropped'"));
    }

    @Test
    public void failedWriteIsRolledBackAndRethrown() {
        UnitItem ghost = unit("ghost", "Ghost");
        ghost.setId(999999);
        try {
            // No row has id 999999, so the update must throw a HibernateException and leave the
            // table empty.
            BaseHibernateUtil.update(ghost);
            fail("update of a missing row must throw");
        } catch (HibernateException expected) {
        }
        assertEquals(0, BaseHibernateUtil.getCount(UnitItem.class));
    }

    @Test
    public void dialectReadsTextColumnsAsStrings() {
        SysLogItem log = new SysLogItem();
        log.setDescription("a long description");
        BaseHibernateUtil.save(log);
        List<?> rows = BaseHibernateUtil.loadAsSql("SELECT description FROM sys_log");
        // A single selected column comes back as the bare value, and the text column comes back as
        // a String.
        assertEquals("a long description", rows.get(0));
    }
}
