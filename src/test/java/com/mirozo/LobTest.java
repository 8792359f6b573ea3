/*
 * Exercises the driver's LOB support on a live connection: BLOB and CLOB columns written through
 * each PreparedStatement stream and LOB setter, Blob and Clob objects searched, rewritten and
 * truncated, and the LargeObjectManager and Fastpath calls used directly. storeAndReadBack holds
 * the shared round trip and runs under both the default connection and LoBuffer=7, so chunked
 * streaming meets the same checks. Other tests cover character counting in multi-byte CLOBs, mark
 * and reset on the returned streams, server errors during reads, and the transaction state the
 * stream setters leave. BYTES and TEXT are the payloads every round trip compares against.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.Oid;
import java.io.*;
import java.sql.*;
import java.util.Arrays;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import org.junit.jupiter.api.Test;

/** BLOB and CLOB columns, Blob/Clob objects, the large-object and fastpath APIs. */
public class LobTest
{
    /**
     * Filled by the static block with (byte) i, so values wrap past 127: index 200 holds -56 and
     * index 256 holds 0, and 300 entries let ranges such as positions 201 to 260 be checked.
     */
    static final byte[] BYTES = new byte[300];
    /**
     * 33 characters, all ASCII, so its byte and character lengths agree and the ASCII stream can
     * be compared as text; position 7 starts the word objects.
     */
    static final String TEXT = "large objects travel by fast path";

    static
    {
        for (int i = 0; i < BYTES.length; i++)
            BYTES[i] = (byte) i;
    }

    /**
     * Drains a stream to its end; callers also pass bounded sub-streams, so the result's length
     * shows where the stream stopped.
     */
    static byte[] bytes(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    /**
     * Copies a reader into a string until the reader ends, so a bounded getCharacterStream(pos,
     * len) yields only its len characters.
     */
    static String text(Reader r) throws IOException
    {
        StringWriter w = new StringWriter();
        r.transferTo(w);
        return w.toString();
    }

    /** Stores rows through every LOB setter and reads each back through the Blob and Clob getters. */
    static void storeAndReadBack(Connection c) throws Exception
    {
        try (Statement st = c.createStatement())
        {
            // Dropping first lets the test run again on the same database, and both callers reuse
            // lobs_t1.
            st.execute("drop table if exists lobs_t1");
            st.execute("create table lobs_t1 (id int, b blob, c clob)");
            PreparedStatement ps = c.prepareStatement("insert into lobs_t1 values (?, ?, ?)");
            ps.setInt(1, 1);
            // Row 1 binds plain streams without lengths; rows 2 to 4 use setBlob and setClob from
            // streams, a Blob filled by setBytes with an ASCII stream, and Blob and Clob objects
            // filled through a writer stream and setString.
            ps.setBinaryStream(2, new ByteArrayInputStream(BYTES));
            ps.setCharacterStream(3, new StringReader(TEXT));
            ps.executeUpdate();
            ps.setInt(1, 2);
            ps.setBlob(2, new ByteArrayInputStream(BYTES));
            ps.setClob(3, new StringReader(TEXT));
            ps.executeUpdate();
            // createBlob gives an empty Blob; setBytes at position 1 fills it with all 300 bytes
            // before it is bound.
            Blob nb = c.createBlob();
            nb.setBytes(1, BYTES);
            ps.setInt(1, 3);
            ps.setBlob(2, nb);
            ps.setAsciiStream(3, new ByteArrayInputStream(TEXT.getBytes()));
            ps.executeUpdate();
            nb = c.createBlob();
            // The try closes the stream before nb is bound, so the write is finished when the
            // insert runs.
            try (OutputStream os = nb.setBinaryStream(1))
            {
                os.write(BYTES);
            }
            Clob nc = c.createClob();
            nc.setString(1, TEXT);
            ps.setInt(1, 4);
            ps.setBlob(2, nb);
            ps.setClob(3, nc);
            ps.executeUpdate();
            ResultSet rs = st.executeQuery("select b, c from lobs_t1 order by id");
            // All four rows must read back alike whatever setter stored them; order by id keeps
            // the row number in the messages matching the insert order.
            for (int row = 1; row <= 4; row++)
            {
                assertTrue(rs.next(), "row " + row);
                Blob b = rs.getBlob(1);
                Clob cl = rs.getClob(2);
                assertEquals(BYTES.length, b.length());
                assertArrayEquals(BYTES, b.getBytes(1, BYTES.length));
                // Positions are 1-based: getBytes(201, 60) covers array indexes 200 to 259, which
                // copyOfRange(200, 260) returns.
                assertArrayEquals(Arrays.copyOfRange(BYTES, 200, 260), b.getBytes(201, 60));
                assertArrayEquals(BYTES, bytes(b.getBinaryStream()));
                assertArrayEquals(Arrays.copyOfRange(BYTES, 0, 5), bytes(b.getBinaryStream(1, 5)));
                assertEquals(TEXT.length(), cl.length());
                assertEquals(TEXT, cl.getSubString(1, TEXT.length()));
                // TEXT starts with large and a space, so 7 characters from position 7 are objects.
                assertEquals("objects", cl.getSubString(7, 7));
                assertEquals(TEXT, text(cl.getCharacterStream()));
                assertEquals("objects", text(cl.getCharacterStream(7, 7)));
                assertEquals(TEXT, new String(bytes(cl.getAsciiStream())));
            }
            assertFalse(rs.next());
        }
    }

    @Test
    public void lobColumnsStoreAndReadBack() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            storeAndReadBack(c);
        }
    }

    /** LoBuffer=7: every stream moves the data in chunks of 7, across many chunk borders. */
    @Test
    public void loBufferSetsTheStreamChunk() throws Exception
    {
        try (Connection c = TestSupport.connect("LoBuffer=7"))
        {
            // With chunks of 7, the 300-byte BLOB takes 43 reads (42 full and one of 6) and the
            // 33-character TEXT takes 5, so the shared checks cross many chunk borders.
            assertEquals(7, ((com.mirozo.jdbc2.AbstractJdbc2Connection) c).getLoBuffer());
            storeAndReadBack(c);
        }
    }

    @Test
    public void blobPositionSetBytesTruncate() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Blob b = c.createBlob();
            b.setBytes(1, "abcabcxyz".getBytes());
            // Search positions are 1-based: in abcabcxyz, bca starts at 2; searching from 3 leaves
            // cabcxyz, which has no bca, so -1.
            assertEquals(2, b.position("bca".getBytes(), 1));
            assertEquals(-1, b.position("bca".getBytes(), 3));
            Blob pattern = c.createBlob();
            pattern.setBytes(1, "xyz".getBytes());
            // A Blob pattern is searched the same way; xyz sits at 7, after the start position 2.
            assertEquals(7, b.position(pattern, 2));
            // setBytes overwrites from position 1, so the pattern now begins with xz, which does
            // not occur in b.
            pattern.setBytes(1, "xz".getBytes());
            assertEquals(-1, b.position(pattern, 1));
            // A Blob of another implementation also works as a pattern: abcx matches positions 4
            // to 7.
            assertEquals(4, b.position(new SerialBlob("abcx".getBytes()), 1));
            assertEquals(-1, b.position(new SerialBlob("q".getBytes()), 1));
            // Offset 1 into ABCDE with length 3 picks BCD, written over positions 4 to 6; the
            // return value is the count of bytes written.
            assertEquals(3, b.setBytes(4, "ABCDE".getBytes(), 1, 3));
            assertArrayEquals("abcBCDxyz".getBytes(), b.getBytes(1, 9));
            // Truncating to 5 keeps abcBC, which the reads below expect.
            b.truncate(5);
            assertEquals(5, b.length());
            // reading past the end gives what is there
            assertArrayEquals("abcBC".getBytes(), b.getBytes(1, 50));
            assertArrayEquals("BC".getBytes(), b.getBytes(4, 50));
            // Position 0 lies outside the 1-based range for both reads and searches.
            assertThrows(SQLException.class, () -> b.getBytes(0, 1));
            assertThrows(SQLException.class, () -> b.position("a".getBytes(), 0));
        }
    }

    @Test
    public void clobPositionSetStringTruncate() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            Clob cl = c.createClob();
            cl.setString(1, "abcabcxyz");
            // cab starts at 3 in abcabcxyz; from position 4 the rest, abcxyz, lacks it.
            assertEquals(3, cl.position("cab", 1));
            assertEquals(-1, cl.position("cab", 4));
            Clob pattern = c.createClob();
            pattern.setString(1, "xyz");
            assertEquals(7, cl.position(pattern, 1));
            assertEquals(-1, cl.position(new SerialClob("zz".toCharArray()), 1));
            // Offset 1 and length 2 of -BC- is BC, written over positions 2 and 3 to give
            // aBCabcxyz.
            assertEquals(2, cl.setString(2, "-BC-", 1, 2));
            // The writer starts at position 8, so YZ replaces the final yz.
            try (Writer w = cl.setCharacterStream(8))
            {
                w.write("YZ");
            }
            assertEquals("aBCabcxYZ", cl.getSubString(1, 9));
            cl.truncate(4);
            // After truncate(4), reads asking for 20 characters stop at the 4 that remain; from
            // position 3 that leaves Ca.
            assertEquals("aBCa", cl.getSubString(1, 20));
            assertEquals("aBCa", text(cl.getCharacterStream(1, 20)));
            assertEquals("Ca", text(cl.getCharacterStream(3, 20)));
        }
    }

    /** getLargeObjectAPI() and getFastpathAPI() used directly inside a transaction. */
    @Test
    public void largeObjectAndFastpathApis() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            // The large-object and fastpath calls below run in one transaction, so autocommit is
            // turned off first.
            c.setAutoCommit(false);
            LargeObjectManager m = ((KBConnection) c).getLargeObjectAPI();
            Oid oid = m.create();
            LargeObject lo = m.openLargeObject(oid);
            lo.write("0123456789".getBytes(), 0, 10);
            // After writing 10 bytes, seek(2) then read(3) returns 234 and leaves the position at
            // 5.
            lo.seek(2);
            assertArrayEquals("234".getBytes(), lo.read(3));
            assertEquals(5, lo.tell());
            lo.truncate(4);
            assertEquals(4, lo.size());
            lo.close();
            // After close the object reports its descriptor as -1.
            assertEquals(-1, lo.getFd());
            Fastpath fp = ((KBConnection) c).getFastpathAPI();
            // The function's single argument is the object's oid as an int; after truncate(4) the
            // server reports length 4.
            FastpathArg[] args = {new FastpathArg(oid.getIntValue())};
            assertEquals(4, fp.getInteger("BLOB_LENGTH", args));
            m.delete(oid);
            // a server error is raised after the whole reply, and the connection goes on
            SQLException e = assertThrows(SQLException.class, () -> fp.getInteger("BLOB_LENGTH", args));
            // 42704 is the SQLSTATE for an undefined object: the deleted oid no longer exists.
            assertEquals("42704", e.getSQLState());
            // The error leaves the transaction failed, so it is rolled back before the next call,
            // and again after the unknown function.
            c.rollback();
            assertThrows(SQLException.class, () -> fp.getData("NO_SUCH_FUNCTION", new FastpathArg[0]));
            c.rollback();
            // A plain query after both errors shows the connection still answers.
            ResultSet rs = c.createStatement().executeQuery("select 1");
            assertTrue(rs.next());
        }
    }

    /** Stream setters with a length keep to it; setAsciiStream opens the transaction a LOB write needs. */
    @Test
    public void lengthTakingStreamSetters() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            st.execute("drop table if exists lobs_t2");
            st.execute("create table lobs_t2 (c clob, d clob, b blob)");
            c.setAutoCommit(false);
            PreparedStatement ps = c.prepareStatement("insert into lobs_t2 values (?, ?, ?)");
            for (int round = 0; round < 2; round++)   // the second round starts right after a rollback
            {
                // The rollback at the start of round 2 discards round 1's row, so the setters must
                // open the transaction their LOB writes need once more.
                c.rollback();
                // Length 5 cuts TEXT to large for both CLOB columns, and only 1000 of the 20000
                // zero bytes go into the BLOB.
                ps.setAsciiStream(1, new ByteArrayInputStream(TEXT.getBytes()), 5);
                ps.setCharacterStream(2, new StringReader(TEXT), 5);
                ps.setBinaryStream(3, new ByteArrayInputStream(new byte[20000]), 1000);
                ps.executeUpdate();
            }
            ResultSet rs = st.executeQuery("select * from lobs_t2");
            assertTrue(rs.next());
            assertEquals("large", rs.getClob(1).getSubString(1, 100));
            assertEquals("large", rs.getClob(2).getSubString(1, 100));
            assertEquals(1000, rs.getBlob(3).length());
            c.commit();

            // with autocommit on, a stream failing mid-copy leaves no transaction open
            c.setAutoCommit(true);
            // The stream fails on its first read, so the copy stops at once and the setter raises
            // an SQLException.
            assertThrows(SQLException.class, () -> ps.setAsciiStream(1, new InputStream()
            {
                public int read() throws IOException
                {
                    throw new IOException("broken");
                }
            }));
            // The two timestamps match only when this query runs in its own transaction, which
            // shows the failed setter left none open.
            rs = st.executeQuery("select transaction_timestamp() = statement_timestamp()");
            assertTrue(rs.next() && rs.getBoolean(1));
        }
    }

    /** CLOB lengths and positions count characters, also across the reader's chunks. */
    @Test
    public void clobCountsCharacters() throws Exception
    {
        try (Connection c = TestSupport.connect("LoBuffer=4"))
        {
            Clob cl = c.createClob();
            cl.setString(1, "héllo wörld ✓");
            // é, ö and ✓ count as one character each, so the 13 characters give length 13 and put
            // the check at position 13.
            assertEquals(13, cl.length());
            // After h and é, positions 3 to 6 are l, l, o and the space.
            assertEquals("llo ", cl.getSubString(3, 4));
            assertEquals(13, cl.position("✓", 3));
            assertEquals("héllo wörld ✓", text(cl.getCharacterStream()));
            // A ✓ is three bytes in UTF-8, so 3000 of them make 9000 bytes and chunk borders of 4
            // fall inside characters.
            String checks = "✓".repeat(3000);
            Clob big = c.createClob();
            big.setString(1, checks);
            assertEquals(checks, text(big.getCharacterStream()));
            assertEquals(checks, big.getSubString(1, 3000));
        }
    }

    /** Mark part way into a chunk, read on, reset: each stream goes back to the mark. */
    @Test
    public void streamsResetToTheMark() throws Exception
    {
        try (Connection c = TestSupport.connect("LoBuffer=7"))
        {
            Clob cl = c.createClob();
            cl.setString(1, "héllo wörld ✓");
            Reader r = cl.getCharacterStream();
            // Skipping h, é and l leaves the reader at lo wörld ✓; text(r) then reads to the end,
            // and reset must bring the whole remainder back.
            r.skip(3);
            r.mark(0);
            assertEquals("lo wör", text(r).substring(0, 6));
            r.reset();
            assertEquals("lo wörld ✓", text(r));
            InputStream in = cl.getAsciiStream();
            in.skip(2);   // into the middle of the é
            in.mark(0);
            // The ASCII stream gives the UTF-8 bytes, so the expected content is cut from the
            // encoded string, not from the characters.
            byte[] utf8 = "héllo wörld ✓".getBytes("UTF-8");
            assertArrayEquals(Arrays.copyOfRange(utf8, 2, utf8.length), bytes(in));
            in.reset();
            assertArrayEquals(Arrays.copyOfRange(utf8, 2, utf8.length), bytes(in));
            Blob b = c.createBlob();
            b.setBytes(1, BYTES);
            in = b.getBinaryStream();
            // The same holds for a Blob by byte: after skipping 3, both reads give indexes 3 to
            // 299.
            in.skip(3);
            in.mark(0);
            assertArrayEquals(Arrays.copyOfRange(BYTES, 3, 300), bytes(in));
            in.reset();
            assertArrayEquals(Arrays.copyOfRange(BYTES, 3, 300), bytes(in));
        }
    }

    /** A CLOB read that fails on the server raises the error, not null or NUL chars. */
    @Test
    public void clobReadErrorsAreRaised() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            c.setAutoCommit(false);
            Clob cl = c.createClob();
            try (OutputStream os = cl.setAsciiStream(1))
            {
                os.write(0xE9);   // Latin-1 é, not valid in the client's UTF-8
            }
            // The commit keeps the stored byte, so the reads below meet it.
            c.commit();
            assertThrows(SQLException.class, () -> cl.getSubString(1, 3));
            // The failed read is rolled back so the second read starts in a usable transaction;
            // both read paths must raise the error.
            c.rollback();
            assertThrows(SQLException.class, () -> cl.getCharacterStream(1, 3));
        }
    }

    /** On a server before 6.1.1, available() keeps the stream's read position. */
    @Test
    public void availableKeepsTheReadPosition() throws Exception
    {
        // The server started here reports version 6.1.0, below the 6.1.1 this test is about.
        int port = TestSupport.startStandIn("--version", "6.1.0");
        try (Connection c = DriverManager.getConnection("jdbc:kingbase://localhost:" + port + "/test", "postgres", ""))
        {
            Blob b = c.createBlob();
            b.setBytes(1, BYTES);
            InputStream in = b.getBinaryStream();
            in.skip(3);
            in.available();
            // BYTES[3] is 3, so reading 3 shows available() left the position just after the three
            // skipped bytes.
            assertEquals(3, in.read());
        }
    }
}
