/*
 * Runs the shipped schema script one statement at a time, then deletes every row of the named
 * tables.
 */
package com.nordetra.common;

import static org.junit.Assert.assertTrue;

import com.nordetra.common.dbaccess.DBAccess;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Creates the tables from the shipped schema and empties the ones a test uses.
 */
public class TestDb {
    public static void reset(String... tables) throws Exception {
        DBAccess dba = new DBAccess();
        assertTrue(dba.open());
        try (InputStream is = TestDb.class.getResourceAsStream("/nordetra-common-schema.sql")) {
            String sql = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            // The script is split on ';', so no statement may hold a semicolon. It runs on every
            // call, so each statement must succeed when the tables already exist.
            for (String stmt : sql.split(";")) {
                if (stmt.trim().length() > 0) {
                    assertTrue(stmt, dba.update(stmt));
                }
            }
        }
        for (String t : tables) {
            assertTrue(dba.update("DELETE FROM " + t));
        }
        dba.close();
    }
}
