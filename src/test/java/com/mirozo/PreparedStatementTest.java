/*
 * Runs the same prepared statements over each bind path the connection options choose: the
 * default, server-side prepare off, the extended protocol off, ExecutePreparedStatement off, and
 * protocol 3.0. Tables are made through StatementTest.table and counted with StatementTest.scalar,
 * named with a number taken from the option string's hash so each variant writes to its own table.
 * Checks cover each typed setter read back through the result set, unset and out-of-range
 * parameters, streams cut to a length, batches on prepared and plain statements, integer
 * conversion limits, and generated keys chosen by flag, column name or column index.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** Prepared statements: setters on each bind path, unset parameters, batches and generated keys. */
public class PreparedStatementTest
{
    @ParameterizedTest
    @ValueSource(strings = {"", "UseServerPrepare=false", "UseExtendedProtocol=false",
            "ExecutePreparedStatement=false", "Protocol=3.0"})
    public void settersRoundTrip(String options) throws Exception
    {
        // An empty option string calls connect() without options.
        try (Connection c = options.isEmpty() ? TestSupport.connect() : TestSupport.connect(options))
        {
            // The remainder of the hash lies in -999 to 999, so abs gives a table number from 0 to
            // 999 taken from the option string.
            String table = "stmt_p" + Math.abs(options.hashCode() % 1000);
            StatementTest.table(c, table, "i2 int2, i4 int4, i8 int8, f4 float4, f8 float8, n numeric(10,2),"
                    + " b bool, v varchar(20), by bytea, d date, tm time, ts timestamp");
            // The string literal and the comment hold ? marks that must not count as placeholders;
            // only the twelve in values are parameters.
            PreparedStatement ps = c.prepareStatement("insert into " + table
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) -- a '?' in a comment");
            ps.setShort(1, (short) -2);
            ps.setInt(2, 40000);
            ps.setLong(3, 5000000000L);
            ps.setFloat(4, 1.5f);
            ps.setDouble(5, -2.25);
            ps.setBigDecimal(6, new BigDecimal("123.45"));
            ps.setBoolean(7, true);
            ps.setString(8, "it's ?");
            ps.setBytes(9, new byte[] {1, 2, (byte) 0xff});
            ps.setDate(10, Date.valueOf("2024-02-29"));
            ps.setTime(11, Time.valueOf("13:14:15"));
            ps.setTimestamp(12, Timestamp.valueOf("2024-02-29 13:14:15.5"));
            assertEquals(1, ps.executeUpdate());
            // After clearParameters no value is set, so execution fails and the message must
            // mention parameter 1.
            ps.clearParameters();
            SQLException e = assertThrows(SQLException.class, ps::executeUpdate);
            assertTrue(e.getMessage().contains("1"), e.getMessage());
            // Every parameter is set to null first, then some are overridden; setObject(8, null)
            // is in turn replaced by the reader below.
            for (int i = 1; i <= 12; i++)
                ps.setNull(i, Types.OTHER);
            // The text 7 is converted to an integer for i4, which the second query then looks up.
            ps.setObject(2, "7", Types.INTEGER);
            ps.setObject(8, null);
            // Length 2 takes 9 and 8 from the three bytes; length 6 takes reader from reader text.
            ps.setBinaryStream(9, new ByteArrayInputStream(new byte[] {9, 8, 7}), 2);
            ps.setCharacterStream(8, new StringReader("reader text"), 6);
            assertEquals(1, ps.executeUpdate());
            // The statement has 12 parameters, so index 13 is refused.
            assertThrows(SQLException.class, () -> ps.setInt(13, 1));

            PreparedStatement q = c.prepareStatement("select * from " + table + " where i4 = ? and v like ?");
            q.setInt(1, 40000);
            q.setObject(2, "it's%");
            ResultSet rs = q.executeQuery();
            // Only the first row has i4 = 40000, and its v matches it's%.
            assertTrue(rs.next());
            assertEquals(-2, rs.getShort(1));
            assertEquals(5000000000L, rs.getLong(3));
            assertEquals(1.5f, rs.getFloat(4));
            assertEquals(-2.25, rs.getDouble(5));
            assertEquals(new BigDecimal("123.45"), rs.getBigDecimal(6));
            assertTrue(rs.getBoolean(7));
            assertEquals("it's ?", rs.getString(8));
            assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, rs.getBytes(9));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate(10));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime(11));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.5"), rs.getTimestamp(12));
            assertFalse(rs.next());
            q.setInt(1, 7);
            q.setString(2, "reader");
            rs = q.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {9, 8}, rs.getBytes(9));
            // i2 was left null by setNull, so the second row's first column reads as null.
            assertNull(rs.getObject(1));
            assertEquals(12, q.getMetaData().getColumnCount());
            // available() of this stream tells only its first part
            ps.setAsciiStream(8, new SequenceInputStream(new ByteArrayInputStream("ascii ".getBytes()),
                    new ByteArrayInputStream("stream".getBytes())));
            // The other parameters still hold their values from the second insert, so this adds a
            // row with i4 = 7 that the query below finds.
            assertEquals(1, ps.executeUpdate());
            // Matching ascii stream needs both parts stored, so the whole stream must have been
            // read, not only what available() reported.
            q.setString(2, "ascii stream");
            assertTrue(q.executeQuery().next());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"Protocol=3.3", "Protocol=3.0", "UseServerPrepare=false"})
    public void batches(String options) throws Exception
    {
        try (Connection c = TestSupport.connect(options))
        {
            String table = "stmt_b" + Math.abs(options.hashCode() % 1000);
            Statement st = StatementTest.table(c, table, "id int primary key, v varchar(10)");
            PreparedStatement ps = c.prepareStatement("insert into " + table + " values (?, ?)");
            for (int i = 1; i <= 3; i++)
            {
                ps.setInt(1, i);
                ps.setString(2, i == 2 ? null : "v" + i);
                ps.addBatch();
            }
            // One update count comes back per queued row.
            assertEquals(3, ps.executeBatch().length);
            assertEquals(3, StatementTest.scalar(st, "select count(*) from " + table));
            // executeBatch empties the batch, so running it again gives no counts.
            assertEquals(0, ps.executeBatch().length);
            ps.setInt(1, 9);
            ps.setString(2, "x");
            ps.addBatch();
            // clearBatch drops the queued row with id 9 before it can run.
            ps.clearBatch();
            assertEquals(0, ps.executeBatch().length);
            // Parameter 2 still holds x; id 1 already exists, so the second queued row breaks the
            // primary key and the batch fails.
            ps.setInt(1, 4);
            ps.addBatch();
            ps.setInt(1, 1);
            ps.addBatch();
            assertThrows(BatchUpdateException.class, ps::executeBatch);

            st.addBatch("insert into " + table + " values (10, 'a')");
            st.addBatch("update " + table + " set v = 'b' where id in (3, 10)");
            // The update touches ids 3 and 10, so its count is 2 after the insert's 1.
            assertArrayEquals(new int[] {1, 2}, st.executeBatch());
            st.addBatch("insert into " + table + " values (11, 'a')");
            st.addBatch("insert into " + table + " values (10, 'a')");
            BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
            // Only the insert of 11 succeeds before the duplicate 10, so the counts stop after one
            // entry.
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        }
    }

    /** Binary integer values are rounded half away from zero and refused past the type's range. */
    @Test
    public void integerParametersConvertNotCut() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            PreparedStatement ps = c.prepareStatement("select ?::int4");
            ps.setBigDecimal(1, new BigDecimal("-2.5"));
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // -2.5 rounds away from zero to -3, where truncation or half-even rounding would give
            // -2.
            assertEquals(-3, rs.getInt(1));
            // 4294967303 is 2^32 + 7: cut to 32 bits it would become 7, so it must be refused
            // instead.
            ps.setLong(1, 4294967303L);
            assertThrows(SQLException.class, ps::executeQuery);
        }
    }

    @Test
    public void generatedKeys() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Statement st = StatementTest.table(c, "stmt_keys", "id serial primary key, v varchar(10), w int default 5");
            // RETURN_GENERATED_KEYS returns every column of the inserted row, id, v and w, with id
            // 1 from the serial.
            assertEquals(1, st.executeUpdate("insert into stmt_keys (v) values ('a')", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt("id"));
            assertEquals(3, keys.getMetaData().getColumnCount());

            // Naming the column limits the keys to id, which is 2 for the second insert.
            PreparedStatement ps = c.prepareStatement("insert into stmt_keys (v) values (?)", new String[] {"id"});
            ps.setString(1, "b");
            assertEquals(1, ps.executeUpdate());
            keys = ps.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));
            assertEquals(1, keys.getMetaData().getColumnCount());

            // Column index 3 is w, which takes its default 5.
            st.execute("insert into stmt_keys (v) values ('c')", new int[] {3});
            keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(5, keys.getInt(1));
            // no keys asked for: none returned
            st.executeUpdate("insert into stmt_keys (v) values ('d')");
            assertFalse(st.getGeneratedKeys().next());
        }
        // The table from the first connection is reused; with GeneratedKeyOptimize=true the same
        // flag returns only id, which is 5 after the inserts of a, b, c and d.
        try (Connection c = TestSupport.connect("GeneratedKeyOptimize=true"))
        {
            PreparedStatement ps = c.prepareStatement("insert into stmt_keys (v) values (?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, "e");
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            assertEquals(1, keys.getMetaData().getColumnCount());
            assertTrue(keys.next());
            assertEquals(5, keys.getInt("id"));
        }
    }
}
