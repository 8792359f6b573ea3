/*
 * Checks the driver's Statement behaviour against a live server. It covers update counts and
 * switching between results after execute, and errors for the wrong call kind or a failing query.
 * It also covers notices surfacing as warnings, the row limit, and JDBC escape syntax with escape
 * processing on and off. The remaining cases are chunked fetching through a named cursor,
 * statement-level rollback inside a transaction, and cancel from a second thread. Options appended
 * to the URL switch driver modes for single tests. The count and scalar helpers at the end either
 * read a result set to its end or take column 1 of its first row.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import org.junit.jupiter.api.Test;

/** Statements: execution, results, escapes, batches, cursors, generated keys, statement rollback. */
public class StatementTest
{
    /**
     * Drops and recreates the table and returns the still-open statement for the caller to reuse.
     * The name and columns are spliced into the SQL unquoted.
     */
    static Statement table(Connection c, String name, String cols) throws SQLException
    {
        Statement st = c.createStatement();
        st.execute("drop table if exists " + name);
        st.execute("create table " + name + " (" + cols + ")");
        return st;
    }

    @Test
    public void executeQueryUpdateAndExecute() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = table(c, "stmt_t1", "id int, name varchar(20)");
            assertEquals(1, st.executeUpdate("insert into stmt_t1 values (1, 'a')"));
            // A multi-row VALUES insert reports the total number of rows it added, here 2.
            assertEquals(2, st.executeUpdate("insert into stmt_t1 values (2, 'b'), (3, 'c')"));
            // execute returns false for an update. The count, 2 for ids 2 and 3, is then read with
            // getUpdateCount while getResultSet stays null.
            assertFalse(st.execute("update stmt_t1 set name = 'x' where id > 1"));
            assertEquals(2, st.getUpdateCount());
            assertNull(st.getResultSet());
            assertTrue(st.execute("select id, name from stmt_t1 order by id"));
            // Once execute has produced a result set, the update count is -1.
            assertEquals(-1, st.getUpdateCount());
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            assertEquals("a", rs.getString(2));
            // With no further result, getMoreResults returns false.
            assertFalse(st.getMoreResults());
            rs = st.executeQuery("select count(*) from stmt_t1");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            // several statements in one string: the last result comes back
            rs = st.executeQuery("delete from stmt_t1 where id = 3; select count(*) from stmt_t1");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            st.close();
            assertTrue(st.isClosed());
            // A closed statement refuses any further execution.
            assertThrows(SQLException.class, () -> st.executeQuery("select 1"));
        }
    }

    @Test
    public void wrongKindOfStatementAndServerError() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = c.createStatement();
            // Each call demands its own kind of outcome: DDL through executeQuery and a SELECT
            // through executeUpdate both throw.
            assertThrows(SQLException.class, () -> st.executeQuery("create temp table stmt_tmp (a int)"));
            assertThrows(SQLException.class, () -> st.executeUpdate("select 1"));
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from stmt_missing"));
            // The server's SQLState for the missing table is passed through on the exception, not
            // replaced by a generic one.
            assertEquals("42P01", e.getSQLState());
            // the connection still works after the error
            assertTrue(st.executeQuery("select 1").next());
        }
    }

    @Test
    public void warningsAndMaxRows() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = c.createStatement();
            // The notice raised by the DO block reaches the statement as an SQLWarning, which
            // clearWarnings then empties.
            st.execute("do $$ begin raise notice 'hello notice'; end $$");
            SQLWarning w = st.getWarnings();
            assertNotNull(w);
            assertTrue(w.getMessage().contains("hello notice"));
            st.clearWarnings();
            assertNull(st.getWarnings());
            st.setMaxRows(2);
            // With the limit at 2, only two of the series' ten rows reach the result set.
            assertEquals(2, count(st.executeQuery("select generate_series(1, 10)")));
            // A negative limit is refused. Zero would mean no limit.
            assertThrows(SQLException.class, () -> st.setMaxRows(-1));
        }
    }

    @Test
    public void escapeSyntax() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = c.createStatement();
            // Each brace escape is rewritten before the query runs. '{d x}' sits inside a string
            // literal and must pass through untouched, which column 5 checks.
            ResultSet rs = st.executeQuery("select {fn ucase('ab')}, {d '2024-01-02'}, {t '10:11:12'},"
                    + " {ts '2024-01-02 10:11:12'}, '{d x}', {fn ifnull(null, 5)}");
            assertTrue(rs.next());
            assertEquals("AB", rs.getString(1));
            assertEquals(Date.valueOf("2024-01-02"), rs.getDate(2));
            assertEquals(Time.valueOf("10:11:12"), rs.getTime(3));
            assertEquals(Timestamp.valueOf("2024-01-02 10:11:12"), rs.getTimestamp(4));
            assertEquals("{d x}", rs.getString(5));
            assertEquals(5, rs.getInt(6));
            table(c, "stmt_oj", "a int");
            // The oj escape wraps an outer join. On the empty table the count query still returns
            // its single row.
            rs = st.executeQuery("select count(*) from {oj stmt_oj x left outer join stmt_oj y on x.a = y.a}");
            assertTrue(rs.next());
            st.execute("create or replace procedure stmt_p(a int) language sql as 'insert into stmt_oj values (a)'");
            // The call escape invokes the procedure, which inserts 7, and scalar reads it back.
            st.execute("{call stmt_p(7)}");
            assertEquals(7, scalar(st, "select a from stmt_oj"));
            // An escape missing its closing brace is rejected with SQLException.
            assertThrows(SQLException.class, () -> st.executeQuery("select {d '2024-01-02'"));
        }
        try (Connection c = TestSupport.connect("EscapeProcessing=false"))
        {
            // With escape processing switched off, the same fn escape is not rewritten, so the
            // query fails.
            assertThrows(SQLException.class, () -> c.createStatement().executeQuery("select {fn ucase('ab')}"));
        }
    }

    @Test
    public void clientCursorFetchesInChunks() throws Exception
    {
        // A fetch size of 2 with autocommit off makes the driver read through the named cursor two
        // rows at a time. The cursor shows in pg_cursors from a second statement on the same
        // connection.
        try (Connection c = TestSupport.connect("FetchSize=2"))
        {
            c.setAutoCommit(false);
            Statement st = c.createStatement(), other = c.createStatement();
            st.setCursorName("stmt_cur");
            ResultSet rs = st.executeQuery("select generate_series(1, 5)");
            assertEquals(1, scalar(other, "select count(*) from pg_cursors where name = 'stmt_cur'"));
            // Five rows at two per fetch take three fetches (2, 2, 1), yet next sees them all in
            // order.
            for (int i = 1; i <= 5; i++)
            {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
            }
            assertFalse(rs.next());
            // running the query again closes its cursor first; a cursor ends with its transaction
            st.executeQuery("select generate_series(1, 5)");
            c.commit();
            rs = st.executeQuery("select generate_series(1, 5)");
            // Closing the result set releases the named cursor, so the count that follows is 0.
            rs.close();
            assertEquals(0, scalar(other, "select count(*) from pg_cursors where name = 'stmt_cur'"));
            // a fetch size of 0, or autocommit, reads the whole result at once
            st.setFetchSize(0);
            st.executeQuery("select 1");
            c.commit();
            assertEquals(0, scalar(other, "select count(*) from pg_cursors where name = 'stmt_cur'"));
            c.setAutoCommit(true);
            st.setFetchSize(2);
            // Even with a fetch size of 2 under autocommit, all five rows come back.
            assertEquals(5, count(st.executeQuery("select generate_series(1, 5)")));
        }
        try (Connection c = TestSupport.connect("FetchSize=2&ClientCursor=false"))
        {
            c.setAutoCommit(false);
            ResultSet rs = c.createStatement().executeQuery("select generate_series(1, 5)");
            // With ClientCursor=false no cursor is opened despite the fetch size, and all five
            // rows are still read.
            assertEquals(0, scalar(c.createStatement(), "select count(*) from pg_cursors"));
            assertEquals(5, count(rs));
        }
    }

    @Test
    public void statementLevelRollback() throws Exception
    {
        try (Connection c = TestSupport.connect("RollbackLevel=statement"))
        {
            // With statement-level rollback, a failing statement in a transaction undoes only
            // itself. The transaction stays usable, and the commit keeps every statement that
            // succeeded.
            Statement st = table(c, "stmt_rb", "id int primary key");
            c.setAutoCommit(false);
            st.executeUpdate("insert into stmt_rb values (1)");
            assertThrows(SQLException.class, () -> st.executeUpdate("insert into stmt_rb values (1)"));
            PreparedStatement ps = c.prepareStatement("insert into stmt_rb values (?)");
            ps.setInt(1, 2);
            ps.executeUpdate();
            // The parameter still holds 2, so running again repeats that key and fails.
            assertThrows(SQLException.class, ps::executeUpdate);
            ps.setInt(1, 4);
            ps.addBatch();
            // The batch holds 4 followed by the duplicate 1.
            ps.setInt(1, 1);
            ps.addBatch();
            assertThrows(BatchUpdateException.class, ps::executeBatch);   // one Bind at protocol 3.3
            st.executeUpdate("insert into stmt_rb values (3)");
            c.commit();
            // Ids 1, 2 and 3 remain, so the count is 3. The batch's 4 is absent, so the failed
            // batch was undone as a whole.
            assertEquals(3, scalar(st, "select count(*) from stmt_rb"));
        }
    }

    @Test
    public void cancelStopsARunningQuery() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = c.createStatement();
            Thread t = new Thread(() -> {
                // The thread waits half a second so that the sleep query is already running, then
                // cancels it from outside the blocked caller. Any exception in this thread is
                // ignored.
                try { Thread.sleep(500); st.cancel(); } catch (Exception e) { }
            });
            t.start();
            SQLException e = assertThrows(SQLException.class, () -> st.execute("select pg_sleep(10)"));
            // join makes sure the cancel thread has finished before the statement is used again.
            t.join();
            assertEquals("57014", e.getSQLState());
            // After the cancel the same statement runs a new query normally.
            assertEquals(1, scalar(st, "select 1"));
        }
    }

    /**
     * Advances with next until it returns false and counts the rows. The result set is left past
     * its last row, not closed.
     */
    static int count(ResultSet rs) throws SQLException
    {
        int n = 0;
        while (rs.next())
            n++;
        return n;
    }

    /**
     * Asserts that a first row exists and returns column 1 as an int. The result set stays open
     * until the statement runs again.
     */
    static int scalar(Statement st, String sql) throws SQLException
    {
        ResultSet rs = st.executeQuery(sql);
        assertTrue(rs.next());
        return rs.getInt(1);
    }
}
