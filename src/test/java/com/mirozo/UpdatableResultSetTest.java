/*
 * Tests updatable result sets over a single table. It updates, inserts, deletes and refreshes rows
 * through a ResultSet and checks both the result set and the table itself. It also reruns an
 * updatable prepared statement, drives each stream, LOB and SQLXML updater under two connection
 * options, and checks that read-only and join results refuse changes. The setUp helpers create a
 * fresh table per test and hand back its connection. column gathers the first column of a query
 * into a ';'-joined string for comparison, and updatable makes the scrollable updatable
 * statements.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.sql.*;
import org.junit.jupiter.api.Test;

/** CONCUR_UPDATABLE result sets over one table, keyed by the hidden row id. */
public class UpdatableResultSetTest
{
    static Connection setUp(String table, String columns, String rows) throws SQLException
    {
        // Opens a new connection, which the caller owns and closes through try-with-resources.
        return setUp(TestSupport.connect(), table, columns, rows);
    }

    /**
     * rows is a VALUES list spliced into the SQL as is, or null for an empty table. The statement
     * is closed, but the connection is returned open.
     */
    static Connection setUp(Connection c, String table, String columns, String rows) throws SQLException
    {
        try (Statement st = c.createStatement())
        {
            st.execute("drop table if exists " + table);
            st.execute("create table " + table + " (" + columns + ")");
            if (rows != null)
                st.execute("insert into " + table + " values " + rows);
        }
        return c;
    }

    /**
     * Each value, null included, is followed by ';'. Rows "x" and null give "x;null;", and no rows
     * give "".
     */
    static String column(Connection c, String sql) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            while (rs.next())
                sb.append(rs.getString(1)).append(';');
        }
        return sb.toString();
    }

    static Statement updatable(Connection c) throws SQLException
    {
        // Scroll-insensitive, so the tests can move back with previous, first and last.
        return c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    }

    @Test
    public void updateRowWritesTableAndResultSet() throws Exception
    {
        try (Connection c = setUp("upd_t1", "id int, name varchar(20), n int", "(1, 'a', 10), (2, 'b', 20)"))
        {
            ResultSet rs = updatable(c).executeQuery("select id, name, n from upd_t1 order by id");
            // Only the three selected columns are visible. The row key used for updates can be
            // neither found by name nor read as column 4.
            assertEquals(3, rs.getMetaData().getColumnCount());
            assertThrows(SQLException.class, () -> rs.findColumn("ctid"));
            assertTrue(rs.next());
            assertThrows(SQLException.class, () -> rs.getString(4));
            assertFalse(rs.rowUpdated());
            // Updates are buffered until updateRow, which writes them to the table and to the
            // current row and makes rowUpdated true.
            rs.updateString("name", "x");
            rs.updateInt(3, 11);
            rs.updateRow();
            assertEquals("x", rs.getString(2));
            assertEquals(11, rs.getInt("n"));
            assertTrue(rs.rowUpdated());
            assertTrue(rs.next());
            rs.updateNull(2);
            rs.updateRow();
            assertNull(rs.getString(2));
            // cancelRowUpdates and a cursor move both drop buffered values
            rs.updateInt(3, 99);
            rs.cancelRowUpdates();
            // After cancelRowUpdates nothing is buffered, so this updateRow leaves n at 20.
            rs.updateRow();
            rs.updateInt(3, 98);
            rs.previous();
            assertTrue(rs.next());
            // The 98 was dropped by the move to the previous row, so this updateRow writes nothing
            // either. The table keeps 11 and 20.
            rs.updateRow();
            assertFalse(rs.rowDeleted());
            assertEquals("x;null;", column(c, "select name from upd_t1 order by id"));
            assertEquals("11;20;", column(c, "select n from upd_t1 order by id"));
        }
    }

    @Test
    public void insertDeleteAndRefresh() throws Exception
    {
        try (Connection c = setUp("upd_t2", "id int, name text default 'd'", "(1, 'a'), (2, 'b')");
             Connection other = TestSupport.connect())
        {
            ResultSet rs = updatable(c).executeQuery("select * from upd_t2 order by id");
            assertTrue(rs.next());
            rs.moveToInsertRow();
            // Only id is set on the insert row, so name gets the table default 'd'.
            rs.updateInt(1, 3);
            rs.insertRow();
            rs.moveToCurrentRow();
            // moveToCurrentRow returns to row 1, which was read from the table, not inserted.
            assertEquals(1, rs.getInt(1));
            assertFalse(rs.rowInserted());
            // The inserted row is added at the end of the result set, holding the default value
            // that the table filled in.
            assertTrue(rs.last());
            assertEquals(3, rs.getInt(1));
            assertEquals("d", rs.getString(2), "default read back");
            assertTrue(rs.rowInserted());
            assertEquals("1;2;3;", column(c, "select id from upd_t2 order by id"));

            assertTrue(rs.first());
            // After deleting id 1, next moves to id 2.
            rs.deleteRow();
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals("2;3;", column(c, "select id from upd_t2 order by id"));

            other.createStatement().executeUpdate("update upd_t2 set name = 'changed' where id = 2");
            // The change from the other connection is not visible until refreshRow rereads the
            // row.
            assertEquals("b", rs.getString(2));
            rs.refreshRow();
            assertEquals("changed", rs.getString(2));
            // the row refreshed keeps its key: it can still be updated
            rs.updateString(2, "again");
            rs.updateRow();
            assertEquals("again;d;", column(c, "select name from upd_t2 order by id"));
            // insertRow is refused anywhere but the insert row.
            assertThrows(SQLException.class, () -> rs.insertRow(), "not on the insert row");
        }
    }

    @Test
    public void preparedStatementRunTwice() throws Exception
    {
        try (Connection c = setUp("upd_t3", "id int, n int", "(1, 1), (2, 2)"))
        {
            // Forward-only but updatable, and run twice with different parameters.
            PreparedStatement ps = c.prepareStatement("select n from upd_t3 where id = ?",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            for (int id = 1; id <= 2; id++)
            {
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();
                assertEquals(1, rs.getMetaData().getColumnCount());
                assertTrue(rs.next());
                // Id 1 gets n = 10 and id 2 gets 20. Each run's result holds one row, so next is
                // false after it.
                rs.updateInt(1, id * 10);
                rs.updateRow();
                assertFalse(rs.next());
            }
            assertEquals("10;20;", column(c, "select n from upd_t3 order by id"));
        }
    }

    /** Also with values inlined in the SQL, where the statement knows no parameter types. */
    @Test
    public void streamLobAndXmlUpdaters() throws Exception
    {
        // Each option string gets its own connection and freshly created table, so both modes
        // start from the same all-null row.
        for (String options : new String[] {"Protocol=3.3", "UseServerPrepare=false"})
        try (Connection c = setUp(TestSupport.connect(options), "upd_t4",
                "id int, t text, v varchar(10), b blob, cl clob, x xml", "(1, null, null, null, null, null)"))
        {
            // 200 cast to byte is negative, so the round trip covers a byte value above 127.
            byte[] bytes = {0, 1, 2, (byte) 200, 7};
            ResultSet rs = updatable(c).executeQuery("select * from upd_t4");
            assertTrue(rs.next());
            // The length 5 takes only "ascii" from the ten-byte stream.
            rs.updateAsciiStream(2, new ByteArrayInputStream("ascii text".getBytes()), 5);
            // With no length given, the whole reader, "chars", is stored.
            rs.updateCharacterStream("v", new StringReader("chars"));
            rs.updateBlob(4, new ByteArrayInputStream(bytes));
            // The length 4 keeps "clob" out of "clob text".
            rs.updateClob(5, new StringReader("clob text"), 4);
            SQLXML xml = c.createSQLXML();
            xml.setString("<a>1</a>");
            rs.updateSQLXML(6, xml);
            rs.updateRow();
            assertEquals("ascii", rs.getString(2));

            rs = c.createStatement().executeQuery("select t, v, b, cl, x from upd_t4");
            assertTrue(rs.next());
            assertEquals("ascii", rs.getString(1));
            assertEquals("chars", rs.getString(2));
            // Asking for more bytes than are stored returns just the five stored bytes.
            assertArrayEquals(bytes, rs.getBlob(3).getBytes(1, bytes.length + 5));
            assertEquals("clob", rs.getClob(4).getSubString(1, 20));
            assertEquals("<a>1</a>", rs.getString(5));

            // a Blob and a Clob object, and a short stream, through the other updaters
            Blob blob = c.createBlob();
            blob.setBytes(1, new byte[] {9, 8});
            Clob clob = c.createClob();
            clob.setString(1, "from clob");
            rs = updatable(c).executeQuery("select b, cl, t from upd_t4");
            assertTrue(rs.next());
            rs.updateBlob(1, blob);
            rs.updateClob(2, clob);
            // The length 10 is larger than the two-byte stream, and only "ab" is stored.
            rs.updateBinaryStream(3, new ByteArrayInputStream("ab".getBytes()), 10);
            rs.updateRow();
            assertArrayEquals(new byte[] {9, 8}, rs.getBlob(1).getBytes(1, 10));
            assertEquals("from clob", rs.getClob(2).getSubString(1, 20));
            assertEquals("ab;", column(c, "select t from upd_t4"));

            // streams that deliver less per read than asked, and one that fails
            ResultSet u = updatable(c).executeQuery("select b, cl, t from upd_t4");
            assertTrue(u.next());
            // SequenceInputStream delivers at most one underlying stream per read, so the three
            // bytes arrive as 2 and then 1. The updater has to keep reading until it reaches the
            // given length.
            u.updateBlob(1, new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}),
                    new ByteArrayInputStream(new byte[] {3})), 3);
            u.updateClob(2, new StringReader("one by one")
            {
                public int read(char[] b, int off, int len) throws IOException
                {
                    // At most one char per call, so "one by one" needs ten reads to reach the
                    // length of 10.
                    return super.read(b, off, Math.min(len, 1));
                }
            }, 10);
            // The IOException from the second stream surfaces as SQLException, and the updateRow
            // that follows still stores the blob and clob.
            assertThrows(SQLException.class, () -> u.updateAsciiStream(3, new SequenceInputStream(
                    new ByteArrayInputStream("cd".getBytes()), new InputStream()
                    {
                        public int read() throws IOException
                        {
                            throw new IOException("broken");
                        }
                    })));
            u.updateRow();
            assertArrayEquals(new byte[] {1, 2, 3}, u.getBlob(1).getBytes(1, 10));
            assertEquals("one by one", u.getClob(2).getSubString(1, 20));
        }
    }

    @Test
    public void readOnlyAndJoinAreRefused() throws Exception
    {
        try (Connection c = setUp("upd_t5", "id int, n int", "(1, 1)"))
        {
            ResultSet ro = c.createStatement().executeQuery("select id, n from upd_t5");
            assertTrue(ro.next());
            // A plain statement gives a read-only result set, so updaters and row operations
            // throw.
            assertThrows(SQLException.class, () -> ro.updateInt(2, 5));
            assertThrows(SQLException.class, () -> ro.moveToInsertRow());
            assertThrows(SQLException.class, () -> ro.deleteRow());

            ResultSet join = updatable(c).executeQuery(
                    "select a.id, b.n from upd_t5 a join upd_t5 b on a.id = b.id");
            assertEquals(2, join.getMetaData().getColumnCount());
            assertTrue(join.next());
            assertEquals(1, join.getInt(2));
            assertThrows(SQLException.class, () -> join.updateInt(2, 5));
            assertThrows(SQLException.class, () -> join.refreshRow());
            assertEquals("1;", column(c, "select n from upd_t5"));
        }
    }
}
