/*
 * Checks connection-level behavior against the test server: commit and rollback visibility across
 * two sessions, isolation levels, savepoints, LISTEN/NOTIFY delivery, function and procedure
 * column metadata, and the LogFile option. Most tests pair a working connection with a second one
 * that acts as an outside observer, since rows are only visible there after commit. Tests that
 * touch Driver's static logging fields reset them in finally blocks so later tests in the same JVM
 * are not affected.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import com.mirozo.util.KSQLException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Transactions, savepoints, notifications, database metadata and logging.
 */
public class ConnectionTest
{
    /**
     * Runs one statement and closes it at once; results are ignored.
     */
    private static void exec(Connection c, String sql) throws SQLException
    {
        try (Statement s = c.createStatement())
        {
            s.execute(sql);
        }
    }

    /**
     * Ordering by id makes the returned list deterministic so it can be compared with List.of.
     */
    private static List<Integer> ids(Connection c) throws SQLException
    {
        List<Integer> ids = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select id from conn_t1 order by id"))
        {
            while (rs.next())
                ids.add(rs.getInt(1));
        }
        return ids;
    }

    /**
     * Drop and create run while auto-commit is still on, so the empty table is committed and
     * visible to other sessions; the caller owns and must close the connection.
     */
    private static Connection withTable() throws SQLException
    {
        Connection c = TestSupport.connect();
        exec(c, "drop table if exists conn_t1");
        exec(c, "create table conn_t1 (id int4)");
        return c;
    }

    private static String message(String key)
    {
        return new KSQLException(key).getMessage();
    }

    @Test
    void rollbackUndoesCommitKeepsAndCloseRollsBack() throws Exception
    {
        try (Connection c = withTable(); Connection other = TestSupport.connect())
        {
            // From here inserts stay in an open transaction until commit or rollback.
            c.setAutoCommit(false);
            exec(c, "insert into conn_t1 values (1)");
            exec(c, "insert into conn_t1 values (2)");
            // Discards 1 and 2, so the table is empty again.
            c.rollback();
            assertEquals(List.of(), ids(c));
            exec(c, "insert into conn_t1 values (3)");
            exec(c, "insert into conn_t1 values (4)");
            // The observer must not see 3 and 4 while the transaction is still open.
            assertEquals(List.of(), ids(other), "not visible before commit");
            c.commit();
            assertEquals(List.of(3, 4), ids(other));

            // Kept out of try-with-resources because closing it mid-transaction is the point.
            Connection open = TestSupport.connect();
            open.setAutoCommit(false);
            exec(open, "insert into conn_t1 values (5)");
            open.close();
            assertTrue(open.isClosed());
            // Row 5 never becomes visible, so close rolled back rather than committed.
            assertEquals(List.of(3, 4), ids(other), "close rolls an open transaction back");
        }
    }

    @Test
    void everyAcceptedIsolationLevelSurvivesCommit() throws Exception
    {
        // The four standard JDBC levels, each set and then checked after a commit.
        int[] levels = {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
                Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE};
        try (Connection c = TestSupport.connect())
        {
            c.setAutoCommit(false);
            for (int level : levels)
            {
                c.setTransactionIsolation(level);
                c.commit(); // begins the next transaction at the level set
                assertEquals(level, c.getTransactionIsolation());
            }
            // 12345 is not a JDBC level, so it is refused with the isolevel message.
            SQLException e = assertThrows(SQLException.class, () -> c.setTransactionIsolation(12345));
            assertEquals(message("kingbase.con.isolevel"), e.getMessage());
            c.commit(); // the refused level was not kept
            // The level stays at the last accepted one, SERIALIZABLE.
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        }
    }

    @Test
    void savepointsUndoOnlyWhatFollowedThem() throws Exception
    {
        try (Connection c = withTable(); Connection other = TestSupport.connect())
        {
            // A new connection is in auto-commit, where savepoints are refused with the autoCommit
            // message.
            SQLException e = assertThrows(SQLException.class, c::setSavepoint);
            assertEquals(message("kingbase.con.autoCommit"), e.getMessage());

            c.setAutoCommit(false);
            exec(c, "insert into conn_t1 values (1)");
            Savepoint unnamed = c.setSavepoint();
            exec(c, "insert into conn_t1 values (2)");
            // The name holds a space and a double quote, so the driver must quote it correctly for
            // the server.
            Savepoint named = c.setSavepoint("conn \"sp\"");
            exec(c, "insert into conn_t1 values (3)");
            // Undoes only row 3; rows 1 and 2 remain.
            c.rollback(named);
            assertEquals(List.of(1, 2), ids(c));
            exec(c, "insert into conn_t1 values (4)");
            c.releaseSavepoint(named);
            // Rolling back to a released savepoint fails on the server, which aborts the whole
            // transaction.
            assertThrows(SQLException.class, () -> c.rollback(named), "released");
            // Rolling back the aborted transaction also discards 1, 2 and 4, leaving the table
            // empty.
            c.rollback(); // the failed statement aborted the transaction
            exec(c, "insert into conn_t1 values (5)");
            c.setSavepoint();
            Savepoint second = c.setSavepoint();
            exec(c, "insert into conn_t1 values (6)");
            // Undoes row 6 only, so the commit makes just row 5 visible.
            c.rollback(second);
            c.commit();
            assertEquals(List.of(5), ids(other));
            // Unnamed savepoints from different transactions still get distinct ids; a named one
            // has no id and throws.
            assertNotEquals(unnamed.getSavepointId(), second.getSavepointId());
            assertThrows(SQLException.class, named::getSavepointId);
        }
    }

    @Test
    void notificationsCarryChannelAndSenderPid() throws Exception
    {
        try (Connection listener = TestSupport.connect(); Connection sender = TestSupport.connect())
        {
            exec(listener, "listen conn_chan");
            int pid;
            // The sender's backend pid is what the notification must report as its origin.
            try (Statement s = sender.createStatement(); ResultSet rs = s.executeQuery("select pg_backend_pid()"))
            {
                rs.next();
                pid = rs.getInt(1);
            }
            exec(sender, "notify conn_chan");
            KBNotification[] got = null;
            // Notifications reach the client only with a server response, so the listener runs
            // select 1 each round and checks; up to 20 rounds at 50 ms.
            for (int i = 0; i < 20 && got == null; i++)
            {
                exec(listener, "select 1");
                got = ((KBConnection) listener).getNotifications();
                if (got == null)
                    Thread.sleep(50);
            }
            assertNotNull(got);
            assertEquals(1, got.length);
            assertEquals("conn_chan", got[0].getName());
            assertEquals(pid, got[0].getPID());
            // Reading the notifications empties the queue, so a second call returns null.
            assertNull(((KBConnection) listener).getNotifications());
        }
    }

    private static void createFunctions(Connection c) throws SQLException
    {
        // conn_f1 has an IN, an INOUT and an OUT parameter and returns b and a as the two outputs;
        // conn_f2 has one int8 input and a numeric return.
        exec(c, "create or replace function conn_f1(a int4, inout b text, out c int4)"
                + " language sql as 'select $2, $1'");
        exec(c, "create or replace function conn_f2(x int8) returns numeric language sql as 'select $1::numeric'");
    }

    /** rows of (name, column, column type, data type) */
    private static List<String> rows(ResultSet rs) throws SQLException
    {
        // Each row becomes "name column columnType dataType schema", e.g. "CONN_F1 A 1 4 PUBLIC";
        // name and schema are read by position, which both function and procedure column results
        // share. The result set is closed here.
        List<String> rows = new ArrayList<>();
        while (rs.next())
            rows.add(rs.getString(3) + " " + rs.getString("COLUMN_NAME") + " " + rs.getShort("COLUMN_TYPE")
                    + " " + rs.getInt("DATA_TYPE") + " " + rs.getString(2));
        rs.close();
        return rows;
    }

    @Test
    void functionsAndTheirColumns() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            createFunctions(c);
            DatabaseMetaData md = c.getMetaData();
            // \_ makes the underscore literal while % matches the rest; the server reports
            // unquoted names in upper case, hence PUBLIC and CONN_F.
            ResultSet rs = md.getFunctions(null, "PUBLIC", "CONN\\_F%");
            List<String> names = new ArrayList<>();
            while (rs.next())
                names.add(rs.getString("FUNCTION_SCHEM") + "." + rs.getString("FUNCTION_NAME"));
            assertEquals(List.of("PUBLIC.CONN_F1", "PUBLIC.CONN_F2"), names);

            ResultSet fc = md.getFunctionColumns(null, "PUBLIC", "CONN\\_F%", null);
            // 17 is the column count JDBC defines for getFunctionColumns, and FUNCTION_NAME is the
            // third.
            assertEquals(17, fc.getMetaData().getColumnCount());
            assertEquals("FUNCTION_NAME", fc.getMetaData().getColumnLabel(3));
            // Within CONN_F2 the return value comes first, then parameters in declaration order;
            // text maps to VARCHAR, int4 to INTEGER, int8 to BIGINT and numeric to NUMERIC.
            List<String> expected = List.of(
                    "CONN_F1 A " + DatabaseMetaData.functionColumnIn + " " + Types.INTEGER + " PUBLIC",
                    "CONN_F1 B " + DatabaseMetaData.functionColumnInOut + " " + Types.VARCHAR + " PUBLIC",
                    "CONN_F1 C " + DatabaseMetaData.functionColumnOut + " " + Types.INTEGER + " PUBLIC",
                    "CONN_F2 returnValue " + DatabaseMetaData.functionReturn + " " + Types.NUMERIC + " PUBLIC",
                    "CONN_F2 X " + DatabaseMetaData.functionColumnIn + " " + Types.BIGINT + " PUBLIC");
            assertEquals(expected, rows(fc));

            ResultSet pc = md.getProcedureColumns(null, "PUBLIC", "CONN\\_F%", null);
            // getProcedureColumns has 20 columns but the same rows, with procedure* constants in
            // the column type.
            assertEquals(20, pc.getMetaData().getColumnCount());
            assertEquals(List.of(
                    "CONN_F1 A " + DatabaseMetaData.procedureColumnIn + " " + Types.INTEGER + " PUBLIC",
                    "CONN_F1 B " + DatabaseMetaData.procedureColumnInOut + " " + Types.VARCHAR + " PUBLIC",
                    "CONN_F1 C " + DatabaseMetaData.procedureColumnOut + " " + Types.INTEGER + " PUBLIC",
                    "CONN_F2 returnValue " + DatabaseMetaData.procedureColumnReturn + " " + Types.NUMERIC + " PUBLIC",
                    "CONN_F2 X " + DatabaseMetaData.procedureColumnIn + " " + Types.BIGINT + " PUBLIC"), rows(pc));

            // The trailing _ is a wildcard here and matches both functions, but the column pattern
            // C picks only CONN_F1's OUT column.
            assertEquals(List.of(expected.get(2)), rows(md.getFunctionColumns(null, "PUBLIC", "CONN\\_F_", "C")));
            // Passing null for every argument to getTables is expected to throw.
            assertThrows(SQLException.class, () -> md.getTables(null, null, null, null));

            // With CaseSensitive=false, lower-case patterns match, yet the names reported stay
            // upper case and exactly two functions come back.
            try (Connection folded = TestSupport.connect("CaseSensitive=false"))
            {
                DatabaseMetaData fmd = folded.getMetaData();
                assertEquals(expected, rows(fmd.getFunctionColumns(null, "public", "conn\\_f%", null)));
                ResultSet f = fmd.getFunctions(null, "public", "conn\\_f%");
                assertTrue(f.next() && f.next() && !f.next());
            }
        }
    }

    @Test
    void logFileGetsStatementsAndProtocolSteps() throws Exception
    {
        Path log = Files.createTempFile("conn", ".log");
        try
        {
            try (Connection c = TestSupport.connect("LogFile=" + log))
            {
                exec(c, "select 42 as conn_logged");
            }
            String text = Files.readString(log);
            assertTrue(text.contains("select 42 as conn_logged"), text);
            // A connection without a Protocol option logs that it is using version 3.3.
            assertTrue(text.contains("Using Protocol Version 3.3"), text);
        }
        finally
        {
            // LogFile switches on static debugging in Driver, so both fields are reset or later
            // tests would keep writing to a deleted file.
            Driver.isDebug = false;
            Driver.logStream = null;
            Files.deleteIfExists(log);
        }
    }

    /** An unwritable LogFile is refused and later connections still work. */
    @Test
    void unwritableLogFileRefused() throws Exception
    {
        // Whatever the refused attempt leaves in isDebug is undone afterwards.
        boolean debug = Driver.isDebug;
        try
        {
            assertThrows(SQLException.class, () -> TestSupport.connect("LogFile=/no/such/dir/x.log"));
            // A normal connection after the refusal must still open and close.
            TestSupport.connect().close();
        }
        finally
        {
            Driver.isDebug = debug;
        }
    }
}
