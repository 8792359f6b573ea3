/*
 * Reads values back through ResultSet from tables made by the private table helper: typed getters
 * by index and by case-insensitive label, conversion rules and their failures, scroll positioning,
 * rows fetched in FetchSize chunks through a named cursor, column metadata, and the
 * UseResultSetCache option. COLS lists seventeen column types so one row covers every getter, and
 * a second row that is null in each column checks wasNull. The value helper reads the first column
 * of the first row for the cache test, which uses a second connection to change the data behind
 * the cached answers.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.*;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/** Result sets: getters, scrolling, cursor chunks, metadata and the result-set cache. */
public class ResultSetTest
{
    /**
     * Seventeen columns, in the order the getters below address by index: 4 is f4, 6 is n, 10 is v
     * and 14 is tm.
     */
    private static final String COLS = "i2 int2, i4 int4, i8 int8, f4 float4, f8 float8, n numeric(10,2), m money,"
            + " b bool, c char(3), v varchar(20), t text, by bytea, d date, tm time, ts timestamp, tz timestamptz,"
            + " iv interval";

    /**
     * Drops and recreates the table, then returns the Statement it used so callers run their
     * inserts on it; the statement is left open.
     */
    private static Statement table(Connection c, String name, String cols) throws SQLException
    {
        Statement st = c.createStatement();
        st.execute("drop table if exists " + name);
        st.execute("create table " + name + " (" + cols + ")");
        return st;
    }

    @Test
    public void typedGettersByIndexAndLabel() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = table(c, "rs_types", COLS);
            st.execute("insert into rs_types values (12, -34, 5000000000, 1.5, 2.25, 123.45, 12.34, true, 'ab',"
                    + " 'hello', 'txt', '\\x0102ff', '2024-02-29', '13:14:15', '2024-02-29 13:14:15.123456',"
                    + " '2024-02-29 13:14:15+02', '1 day 02:00:00')");
            // This row is null in every column; ordering by i4 puts it after -34, since nulls sort
            // last in ascending order.
            st.execute("insert into rs_types (i4) values (null)");
            ResultSet rs = st.executeQuery("select * from rs_types order by i4");
            assertTrue(rs.next());
            assertEquals(12, rs.getShort(1));
            assertEquals(-34, rs.getInt("I4"));
            assertEquals(5000000000L, rs.getLong("i8"));
            assertEquals(1.5f, rs.getFloat(4));
            assertEquals(2.25, rs.getDouble("f8"));
            assertEquals(new BigDecimal("123.45"), rs.getBigDecimal("n"));
            // 123.45 at scale 1 gives 123.5, so the half digit rounds up.
            assertEquals(new BigDecimal("123.5"), rs.getBigDecimal(6, 1));
            assertEquals(12.34, rs.getDouble("m"));
            assertTrue(rs.getBoolean("b"));
            // char(3) pads ab with one space.
            assertEquals("ab ", rs.getString("c"));
            assertEquals("hello", rs.getString(10));
            assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, rs.getBytes("by"));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate("d"));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime(14));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp("ts"));
            // 13:14:15+02 is 11:14:15 UTC, compared as an instant.
            assertEquals(Timestamp.from(java.time.Instant.parse("2024-02-29T11:14:15Z")), rs.getTimestamp("tz"));
            assertEquals("1 day 02:00:00", rs.getString("iv"));
            assertFalse(rs.wasNull());
            // With a Calendar the zone-less values are read in the Calendar's zone.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // In UTC 2024-02-29 starts at 1709164800000 ms; 13:14:15 is 47655 s; the timestamp is
            // their sum plus 123 ms kept from .123456.
            assertEquals(1709164800000L, rs.getDate("d", utc).getTime());
            assertEquals(47655000L, rs.getTime("tm", utc).getTime());
            assertEquals(1709212455123L, rs.getTimestamp("ts", utc).getTime());
            // Streams.
            InputStream in = rs.getBinaryStream("by");
            assertEquals(1, in.read());
            Reader r = rs.getCharacterStream("v");
            assertEquals('h', r.read());
            assertEquals('t', rs.getAsciiStream("t").read());
            // getObject returns what getColumnClassName names.
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                String cls = md.getColumnClassName(i);
                Object o = rs.getObject(i);
                // byte[] is checked with instanceof because Class.forName cannot load that name.
                assertTrue(cls.equals("byte[]") ? o instanceof byte[] : Class.forName(cls).isInstance(o), cls + " " + o);
            }
            // Labels are matched without regard to case.
            assertEquals(rs.findColumn("V"), rs.findColumn("v"));
            assertThrows(SQLException.class, () -> rs.findColumn("nosuch"));
            assertThrows(SQLException.class, () -> rs.getString(99));
            // Indexes are 1-based, so 0 is out of range like 99.
            assertThrows(SQLException.class, () -> rs.getObject(0));
            // The NULL row: every getter gives null/0 and wasNull is true.
            assertTrue(rs.next());
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                assertNull(rs.getObject(i));
                assertTrue(rs.wasNull());
                assertNull(rs.getString(i));
            }
            // Primitive getters give 0 and false for SQL null.
            assertEquals(0, rs.getInt("i4"));
            assertFalse(rs.getBoolean("b"));
            assertNull(rs.getTimestamp("ts"));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());
            // After the last row there is no current row to read.
            assertThrows(SQLException.class, () -> rs.getString(1));
        }
    }

    @Test
    public void conversionRules() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            ResultSet rs = c.createStatement().executeQuery("select '-1234.5'::money, 70000, 't'::bool, 'maybe',"
                    + " '2024-01-02 03:04:05.5-05:30'::timestamptz::text, '\\x'::bytea, '12:00:00+01'::timetz");
            assertTrue(rs.next());
            // The money text -1234.5 reads as a double.
            assertEquals(-1234.5, rs.getDouble(1));
            assertEquals(70000, rs.getInt(2));
            // 70000 is past the short maximum 32767, so getShort refuses it rather than wrap.
            assertThrows(SQLException.class, () -> rs.getShort(2));
            assertEquals(1, rs.getInt(3));
            // maybe is neither a boolean word nor a number, so both getters refuse it.
            assertThrows(SQLException.class, () -> rs.getBoolean(4));
            assertThrows(SQLException.class, () -> rs.getInt(4));
            // 03:04:05.5 at -05:30 is 08:34:05.5 UTC; the column is text, so getTimestamp must
            // read the offset it carries.
            assertEquals(Timestamp.from(java.time.Instant.parse("2024-01-02T08:34:05.5Z")), rs.getTimestamp(5));
            assertEquals(0, rs.getBytes(6).length);
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // 12:00 at +01 is 11:00 UTC, 11 * 3600000 ms from midnight.
            assertEquals(11 * 3600000L, rs.getTime(7, utc).getTime());
            // getObject gives the timetz value as its text.
            assertEquals(rs.getString(7), rs.getObject(7));
            rs.close();
            assertThrows(SQLException.class, () -> rs.next());
        }
    }

    @Test
    public void scrolling() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = st.executeQuery("select generate_series(1, 5)");
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.last());
            assertEquals(5, rs.getInt(1));
            assertTrue(rs.isLast());
            assertTrue(rs.previous());
            assertEquals(4, rs.getRow());
            assertTrue(rs.first());
            assertTrue(rs.isFirst());
            // absolute(-2) counts from the end, reaching row 4 of 5; relative(-2) then moves to
            // row 2.
            assertTrue(rs.absolute(-2));
            assertEquals(4, rs.getInt(1));
            assertTrue(rs.relative(-2));
            assertEquals(2, rs.getInt(1));
            // Moving 10 from row 2 passes the end, leaving the cursor after the last row, where
            // getRow is 0.
            assertFalse(rs.relative(10));
            assertTrue(rs.isAfterLast());
            assertEquals(0, rs.getRow());
            // With 5 rows, -6 lands before the first row.
            assertFalse(rs.absolute(-6));
            assertTrue(rs.isBeforeFirst());
            assertFalse(rs.previous());
            rs.afterLast();
            assertTrue(rs.previous());
            assertEquals(5, rs.getInt(1));
            rs.beforeFirst();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            ResultSet fwd = c.createStatement().executeQuery("select 1");
            // A default statement is forward-only, so backward and absolute moves fail.
            assertThrows(SQLException.class, () -> fwd.previous());
            assertThrows(SQLException.class, () -> fwd.absolute(1));
        }
    }

    @Test
    public void fetchSizeReadsThroughCursor() throws Exception
    {
        for (String options : new String[] { "FetchSize=2", "FetchSize=2&UseExtendedProtocol=false" })
        {
            try (Connection c = TestSupport.connect(options))
            {
                // Autocommit is off so the rows can come through a cursor held in the transaction.
                c.setAutoCommit(false);
                Statement st = c.createStatement();
                st.setCursorName("rs_cur");
                ResultSet rs = st.executeQuery("select generate_series(1, 5)");
                for (int i = 1; i <= 5; i++)
                {
                    assertTrue(rs.next(), options + " row " + i);
                    assertEquals(i, rs.getInt(1));
                    assertEquals(i, rs.getRow());
                    assertEquals(i == 1, rs.isFirst());
                }
                // isLast on row 5 needs the driver to know no row follows, though rows arrive 2 at
                // a time.
                assertTrue(rs.isLast());
                // pg_cursors lists the session's open cursors; the name set by setCursorName must
                // be among them while rs is open.
                ResultSet cur = c.createStatement().executeQuery("select count(*) from pg_cursors where name = 'rs_cur'");
                assertTrue(cur.next());
                assertEquals(1, cur.getInt(1), "rows came through the declared cursor");
                assertFalse(rs.next());
                assertTrue(rs.isAfterLast());
                c.commit();
            }
        }
    }

    @Test
    public void metaData() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = table(c, "rs_meta", "id serial, n numeric(10,2) not null, v varchar(20)");
            ResultSetMetaData md = st.executeQuery("select id, n, v as label from rs_meta").getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("n", md.getColumnName(2));
            assertEquals("label", md.getColumnLabel(3));
            assertEquals(Types.NUMERIC, md.getColumnType(2));
            assertEquals(Types.VARCHAR, md.getColumnType(3));
            assertEquals("NUMERIC", md.getColumnTypeName(2).toUpperCase());
            assertEquals(10, md.getPrecision(2));
            assertEquals(2, md.getScale(2));
            assertEquals(20, md.getPrecision(3));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(2));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
            // The serial column counts as auto-increment; the not-null numeric does not.
            assertTrue(md.isAutoIncrement(1));
            assertFalse(md.isAutoIncrement(2));
            assertTrue(md.isSigned(2));
            // varchar(20) gives a display size of 20.
            assertEquals(20, md.getColumnDisplaySize(3));
            // The table name's case can differ, so it is lowered before comparing.
            assertEquals("rs_meta", md.getTableName(2).toLowerCase());
            // The query has only 3 columns, so 4 is out of range.
            assertThrows(SQLException.class, () -> md.getColumnName(4));
        }
    }

    @Test
    public void resultSetCache() throws Exception
    {
        // UseResultSetCache=2 applies to c only; other has no cache and changes the rows behind
        // c's answers.
        try (Connection c = TestSupport.connect("UseResultSetCache=2"); Connection other = TestSupport.connect())
        {
            table(other, "rs_cache", "k int, v int").execute("insert into rs_cache values (1, 10), (2, 20)");
            PreparedStatement ps = c.prepareStatement("select v from rs_cache where k = ?");
            ps.setInt(1, 1);
            assertEquals(10, value(ps.executeQuery()));
            other.createStatement().execute("update rs_cache set v = v + 1");
            // The same parameter hits the cache, so the update to 11 is not seen yet.
            assertEquals(10, value(ps.executeQuery()), "answered from the cache");
            ps.setInt(1, 2);
            // k = 2 has no cached answer, so the updated 21 is read.
            assertEquals(21, value(ps.executeQuery()), "other values are asked");
            // Sleeping 2100 ms outlasts the two-second cache time the test expects from the option
            // value 2.
            Thread.sleep(2100);
            ps.setInt(1, 1);
            assertEquals(11, value(ps.executeQuery()), "asked again after the cache time");
        }
    }

    /**
     * Asserts that a first row exists and returns its first column as an int.
     */
    private static int value(ResultSet rs) throws SQLException
    {
        assertTrue(rs.next());
        return rs.getInt(1);
    }
}
