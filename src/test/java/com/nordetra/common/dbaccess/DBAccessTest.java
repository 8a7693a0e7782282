/*
 * Tests DBAccess against the configured database. It covers binding each value type,
 * open-connection counts, transactions, error codes for bad settings and bad SQL, and the DBCP and
 * C3P0 pool adapters. Tests that need other settings write a changed copy of the test
 * DBAccess.properties.
 */
package com.nordetra.common.dbaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordetra.common.dbaccess.datatype.DataTypeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class DBAccessTest {

    @Before
    public void createTable() {
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        // The table is created only if missing and then emptied, so rows left by an earlier test
        // don't carry over.
        assertTrue(dba.update("CREATE TABLE IF NOT EXISTS dba_types (s VARCHAR(32), i INT, l BIGINT,"
                + " f FLOAT, d DOUBLE, dt DATE, tm TIME, t TEXT)"));
        assertTrue(dba.update("DELETE FROM dba_types"));
        dba.close();
    }

    /** Writes the test DBAccess.properties with some keys changed, and returns its path. */
    private static String settings(String... keyValues) throws Exception {
        Properties p = new Properties();
        try (InputStream is = DBAccessTest.class.getResourceAsStream("/DBAccess.properties")) {
            p.load(is);
        }
        // keyValues alternates key and value, so it needs an even length.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File f = File.createTempFile("dbaccess", ".properties");
        f.deleteOnExit();
        try (FileOutputStream os = new FileOutputStream(f)) {
            p.store(os, null);
        }
        return f.getPath();
    }

    @Test
    public void bindsEachValueTypeAndCountsConnections() throws Exception {
        DBAccess dba = new DBAccess(settings());
        // Other instances may hold connections, so the count is checked against its value before
        // open.
        int unclosed = dba.getUnclosedConnectionNum();
        assertTrue(dba.open());
        assertEquals(unclosed + 1, dba.getUnclosedConnectionNum());

        // Columns come as one comma-separated string, and the values follow in that order, each
        // bound by its Java type. DataTypeUtil values fix the SQL type, here LONGVARCHAR for the
        // text column.
        assertTrue(dba.insert("dba_types", "s,i,l,f,d,dt,tm,t", "a", 1, 2L, 1.5f, 2.5d,
                Date.valueOf("2020-01-02"), Time.valueOf("10:11:12"),
                DataTypeUtil.string(Types.LONGVARCHAR, "text")));
        assertTrue(dba.insert("dba_types", "s,i", DataTypeUtil.string("b"), DataTypeUtil.DBAInteger(7)));
        assertEquals(1, dba.count("dba_types", "i=?", 1));
        // A null condition counts every row: a and b.
        assertEquals(2, dba.count("dba_types", null));
        // With parameters, update returns the changed row count. Without them, as below, it
        // returns success as a boolean.
        assertEquals(1, dba.update("UPDATE dba_types SET s=? WHERE i=?", "c", DataTypeUtil.DBAInteger(7)));
        assertTrue(dba.update("UPDATE dba_types SET l=l+1 WHERE s='a'"));

        ResultSet rs = dba.query("SELECT s,l,f,d,dt,tm,t FROM dba_types WHERE i=1");
        assertTrue(rs.next());
        assertEquals("a", rs.getString(1));
        // l was 2, and the update added 1.
        assertEquals(3L, rs.getLong(2));
        // 1.5 and 2.5 are exact in binary, so a zero tolerance works.
        assertEquals(1.5f, rs.getFloat(3), 0f);
        assertEquals(2.5d, rs.getDouble(4), 0d);
        assertEquals(Date.valueOf("2020-01-02"), rs.getDate(5));
        assertEquals(Time.valueOf("10:11:12"), rs.getTime(6));
        assertEquals("text", rs.getString(7));
        // The row with i = 7 was renamed from b to c above.
        assertEquals(1, dba.count("dba_types", "s=?", "c"));

        assertEquals(1, dba.delete("dba_types", "s=?", "c"));
        assertEquals(1, dba.count("dba_types", null));
        assertTrue(dba.close());
        assertEquals(unclosed, dba.getUnclosedConnectionNum());
    }

    @Test
    public void transactionKeepsOrDropsRows() {
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        // endTransaction keeps its row and cancelTransaction drops its row, and a second
        // connection then confirms both.
        assertTrue(dba.beginTransaction());
        assertTrue(dba.insert("dba_types", "s", "kept"));
        assertTrue(dba.endTransaction());
        assertTrue(dba.beginTransaction());
        assertTrue(dba.insert("dba_types", "s", "dropped"));
        assertTrue(dba.cancelTransaction());
        dba.close();

        DBAccess other = new DBAccess();
        assertTrue(other.open());
        assertEquals(1, other.count("dba_types", "s=?", "kept"));
        assertEquals(0, other.count("dba_types", "s=?", "dropped"));
        other.close();
    }

    @Test
    public void errorCodes() throws Exception {
        // A missing adapter class fails with ERR_ADAPTER_ILLEGAL, while a wrong password or an
        // unknown database fails with ERR_CONNECTION_OPEN.
        DBAccess dba = new DBAccess(settings("AdapterClass", "com.nordetra.NoSuchAdapter"));
        assertFalse(dba.open());
        assertEquals(DBAccess.ERR_ADAPTER_ILLEGAL, dba.getErrorCode());

        dba = new DBAccess(settings("password", "wrong-password"));
        assertFalse(dba.open());
        assertEquals(DBAccess.ERR_CONNECTION_OPEN, dba.getErrorCode());

        dba = new DBAccess(settings("jdbcURL", "jdbc:mysql://127.0.0.1:3306/no_such_database"));
        assertFalse(dba.open());
        assertEquals(DBAccess.ERR_CONNECTION_OPEN, dba.getErrorCode());

        dba = new DBAccess("/no/such/DBAccess.properties");
        // A missing settings file sets its code in the constructor, before open is called.
        assertEquals(DBAccess.ERR_CONFIGFILE_NOTFOUND, dba.getErrorCode());
        assertFalse(dba.open());

        dba = new DBAccess();
        assertTrue(dba.open());
        // Failed SQL gives null or false, and the code is ERR_OFFSET_VENDOR plus the database's
        // own error number: 1146 for the missing table, 1054 for the unknown column.
        assertNull(dba.query("SELECT x FROM no_such_table"));
        assertEquals(DBAccess.ERR_OFFSET_VENDOR + 1146, dba.getErrorCode());
        assertFalse(dba.update("UPDATE dba_types SET no_such_column=1"));
        assertEquals(DBAccess.ERR_OFFSET_VENDOR + 1054, dba.getErrorCode());
        dba.close();
    }

    private void checkPool(String adapter) throws Exception {
        DBAccess dba = new DBAccess(settings("AdapterClass", adapter));
        assertTrue(dba.open());
        assertEquals(1, dba.getActiveConnectionNum());
        ResultSet rs = dba.query("SELECT 1");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertTrue(dba.close());
        // Polls up to 50 times at 100 ms apart, five seconds in all, until the closed connection
        // leaves the active count.
        for (int i = 0; i < 50 && dba.getActiveConnectionNum() != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, dba.getActiveConnectionNum());
        assertTrue(dba.getIdleConnectionNum() >= 1);
    }

    @Test
    public void dbcpPoolCountsConnections() throws Exception {
        checkPool("com.nordetra.common.dbaccess.adapters.DbcpAdapter");
    }

    @Test
    public void dbcpPoolIsSharedAndKeepsItsLimit() throws Exception {
        String s = settings("AdapterClass", "com.nordetra.common.dbaccess.adapters.DbcpAdapter");
        DBAccess[] open = new DBAccess[4]; // maxActive in /config/dbcp.properties
        for (int i = 0; i < open.length; i++) {
            open[i] = new DBAccess(s);
            assertTrue(open[i].open());
            // Each new DBAccess with the same settings sees one more active connection, so the
            // instances share one pool.
            assertEquals(i + 1, open[i].getActiveConnectionNum());
        }
        DBAccess fifth = new DBAccess(s);
        assertFalse(fifth.open());
        assertEquals(DBAccess.ERR_CONNECTION_OPEN, fifth.getErrorCode());
        for (DBAccess dba : open) {
            assertTrue(dba.close());
        }
        // fifth never opened, yet it reports the counts of the shared pool.
        assertEquals(0, fifth.getActiveConnectionNum());
        assertEquals(2, fifth.getIdleConnectionNum()); // maxIdle
    }

    @Test
    public void c3p0PoolCountsConnections() throws Exception {
        // The C3P0 adapter must pass the same checks as DBCP.
        checkPool("com.nordetra.common.dbaccess.adapters.C3p0Adapter");
    }
}
