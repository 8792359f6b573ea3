/*
 * Drives the driver through DriverManager and TestSupport against a local test server, checking
 * session start and end, protocol selection, value decoding, client encoding, MD5 and TLS login,
 * URL parsing and the refused native modes. Expected error texts are built by text() from a
 * KSQLException message key and compared with what failure() catches, so a test breaks if either
 * the message or its arguments change. backendPid() tells server sessions apart, which lets tests
 * see that two connections are distinct and that a closed one has ended. Tests needing special
 * server settings start their own server with TestSupport.startStandIn and put its port in the
 * URL.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirozo.util.KSQLException;
import com.mirozo.util.WindowsAuth;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** URLs, connecting, authenticating, closing, and the refused native modes. */
class ConnectTest
{
    /**
     * Formats a message key exactly as a thrown KSQLException would, so assertions compare the
     * final text; with no arguments the key-only constructor is used.
     */
    private static String text(String key, Object... args)
    {
        return (args.length == 0 ? new KSQLException(key) : new KSQLException(key, args)).getMessage();
    }

    /**
     * Loading com.mirozo.Driver first makes sure the class is initialized before DriverManager
     * looks for a driver; the connection must fail, and only its SQLException message is returned,
     * always for user postgres.
     */
    private static String failure(String url, String password)
    {
        return assertThrows(SQLException.class, () ->
        {
            Class.forName("com.mirozo.Driver");
            DriverManager.getConnection(url, "postgres", password);
        }).getMessage();
    }

    /**
     * pg_backend_pid() returns the server process serving this session, so two live sessions give
     * different numbers.
     */
    private static int backendPid(Connection c) throws SQLException
    {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select pg_backend_pid()"))
        {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    /** Connect, select 1, a second session at the same time, and close ends the session. */
    @Test
    void connectSelectAndClose() throws Exception
    {
        // Not in the try-with-resources because the test closes it by hand halfway through.
        Connection first = TestSupport.connect();
        try (Connection second = TestSupport.connect())
        {
            try (Statement st = first.createStatement(); ResultSet rs = st.executeQuery("select 1"))
            {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
            int pid = backendPid(first);
            assertNotEquals(pid, backendPid(second));
            first.close();
            assertTrue(first.isClosed());
            // The server drops a session asynchronously, so this polls pg_stat_activity from the
            // second connection up to 50 times at 100 ms, about 5 seconds; left starts at 1 so the
            // loop runs at least once.
            int left = 1;
            for (int i = 0; i < 50 && left > 0; i++)
            {
                Thread.sleep(100);
                try (PreparedStatement ps = second.prepareStatement("select count(*) from pg_stat_activity where pid = ?"))
                {
                    ps.setInt(1, pid);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        rs.next();
                        left = rs.getInt(1);
                    }
                }
            }
            // A count still above zero after the polling means close did not end the server
            // session.
            assertEquals(0, left);
        }
    }

    /** Every protocol 3.0..3.3 runs simple and prepared queries; 3.4 is refused before connecting. */
    @Test
    void protocolVersions() throws Exception
    {
        // The parameter bound into a prepared statement checks each version: 41 + 1 must come back
        // as 42 next to the literal 'x', and v is the assertion message so a failure names the
        // version.
        for (String v : new String[] { "3.0", "3.1", "3.2", "3.3" })
        {
            try (Connection c = TestSupport.connect("Protocol=" + v);
                 PreparedStatement ps = c.prepareStatement("select ?::int4 + 1, 'x'"))
            {
                ps.setInt(1, 41);
                try (ResultSet rs = ps.executeQuery())
                {
                    assertTrue(rs.next(), v);
                    assertEquals(42, rs.getInt(1), v);
                    assertEquals("x", rs.getString(2), v);
                }
            }
        }
        // 3.4 must fail with the unsupported-version message naming "3.4", before any login, so
        // the password is empty.
        assertEquals(text("kingbase.con.unsupportedprotocolversion", "3.4"),
            failure(TestSupport.url("Protocol=3.4"), ""));
    }

    /** Values that cross the stream's buffer, negative numbers (sign) and NULL (length -1) read back whole. */
    @Test
    void readsLongNegativeAndNullValues() throws Exception
    {
        // The 50000-character value is larger than one read of the stream; checking both length
        // and the last character catches a value cut short or split wrongly.
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select repeat('\u00e9', 50000), -2::int2, -70000, null::text"))
        {
            assertTrue(rs.next());
            assertEquals(50000, rs.getString(1).length());
            assertEquals('\u00e9', rs.getString(1).charAt(49999));
            // -2 as int2 and -70000, which needs more than 16 bits, check sign handling at two
            // widths; null::text must give null and set wasNull.
            assertEquals(-2, rs.getInt(2));
            assertEquals(-70000, rs.getInt(3));
            assertNull(rs.getString(4));
            assertTrue(rs.wasNull());
        }
    }

    /** ClientEncoding sets the session's client encoding; text goes out and comes back in it. */
    @Test
    void clientEncoding() throws Exception
    {
        // Two CJK characters, one bound as a parameter and one written in the SQL text, must both
        // survive the trip through GBK; current_setting confirms the session really switched.
        try (Connection c = TestSupport.connect("ClientEncoding=GBK");
             PreparedStatement ps = c.prepareStatement("select ?::text || '\u6587', current_setting('client_encoding')"))
        {
            ps.setString(1, "\u4e2d");
            try (ResultSet rs = ps.executeQuery())
            {
                assertTrue(rs.next());
                assertEquals("\u4e2d\u6587", rs.getString(1));
                assertEquals("GBK", rs.getString(2));
            }
        }
    }

    /** MD5 authentication against a stand-in started with a password: right, then wrong. */
    @Test
    void md5Password() throws Exception
    {
        // The server started here demands a password for user postgres and returns its port.
        int port = TestSupport.startStandIn("--password", "postgres=secret");
        String url = "jdbc:kingbase://localhost:" + port + "/test";
        try (Connection c = DriverManager.getConnection(url, "postgres", "secret"))
        {
            assertTrue(backendPid(c) > 0);
        }
        // The server's error comes back wrapped under kingbase.con.backend; note the user name
        // appears upper-cased in the server text.
        assertEquals(text("kingbase.con.backend", "password authentication failed for user \"POSTGRES\""),
            failure(url, "wrong"));
    }

    /** A port nobody listens on gives kingbase.con.refused. */
    @Test
    void refusedPort() throws Exception
    {
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves that
        // port with no listener.
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        assertEquals(text("kingbase.con.refused"), failure("jdbc:kingbase://localhost:" + port + "/test", ""));
    }

    /** ssl: TLS to a stand-in that has a keystore; a stand-in without one answers 'N' and is refused. */
    @Test
    void ssl() throws Exception
    {
        // The default test server has no keystore, so it declines the TLS request and the driver
        // reports sslnotsupported.
        assertEquals(text("kingbase.con.sslnotsupported"), failure(TestSupport.url("ssl=true"), ""));
        Path ks = Files.createTempDirectory("core_ssl").resolve("ks.p12");
        // Runs the JDK's own keytool to make a self-signed RSA key pair for CN=localhost in a
        // PKCS12 store, valid for 2 days.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "secret1").inheritIO().start();
        // A non-zero exit code means no keystore was written and the rest of the test would fail
        // confusingly.
        assertEquals(0, keytool.waitFor());
        // Points the JVM's default trust store at the same keystore so its self-signed certificate
        // can be trusted.
        System.setProperty("javax.net.ssl.trustStore", ks.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        int port = TestSupport.startStandIn("--keystore", ks + ":secret1");
        // A bare ssl option, with no value, turns TLS on.
        try (Connection c = DriverManager.getConnection("jdbc:kingbase://localhost:" + port + "/test?ssl", "postgres", ""))
        {
            assertTrue(backendPid(c) > 0);
        }
        // the certificate names localhost, not 127.0.0.1
        failure("jdbc:kingbase://127.0.0.1:" + port + "/test?ssl", "");
    }

    /** Which URLs the driver accepts, an unknown option, an IPv6 host, and Driver -v. */
    @Test
    void urls() throws Exception
    {
        // The driver is found by URL, so this also checks that DriverManager routes kingbase URLs
        // to it.
        java.sql.Driver d = DriverManager.getDriver(TestSupport.url());
        // Options follow ?, are separated by &, and may be a bare flag such as ssl.
        assertTrue(d.acceptsURL("jdbc:kingbase://localhost:54321/test?FetchSize=2&ssl"));
        // The short form with only a database name and no host is accepted.
        assertTrue(d.acceptsURL("jdbc:kingbase:test"));
        assertFalse(d.acceptsURL("jdbc:postgresql://localhost:5432/test"));
        // A non-numeric port makes acceptsURL answer false rather than throw.
        assertFalse(d.acceptsURL("jdbc:kingbase://localhost:port/test"));
        // An unknown option is different: acceptsURL throws, with kingbase.con.arg naming the
        // option, and getConnection reports the same text.
        assertEquals(text("kingbase.con.arg", "Bogus"),
            assertThrows(SQLException.class, () -> d.acceptsURL("jdbc:kingbase://localhost/test?Bogus=1")).getMessage());
        assertEquals(text("kingbase.con.arg", "Bogus"), failure(TestSupport.url("Bogus=1"), ""));

        // Swaps the host for the bracketed IPv6 loopback, keeping the port and database.
        String ipv6 = TestSupport.url().replace("//localhost:", "//[::1]:");
        try (Connection c = DriverManager.getConnection(ipv6, "postgres", ""))
        {
            assertTrue(backendPid(c) > 0);
        }

        // Captures System.out so Driver.main's output can be read; the finally block restores the
        // real stream even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            Driver.main(new String[] { "-v" });
        }
        finally
        {
            System.setOut(out);
        }
        // The -v output must contain the driver version; the captured text is the assertion
        // message.
        assertTrue(buf.toString().contains(Driver.getVersion()), buf.toString());
    }

    /** Shared memory and OS authentication need the native server side and refuse clearly. */
    @Test
    void sharedMemoryAndOsAuthRefused() throws Exception
    {
        // Shared memory mode first needs DataDir; once that is given it fails for lack of the
        // native library.
        assertTrue(failure(TestSupport.url("ConnMode=shared_memory"), "").contains("DataDir"));
        assertTrue(failure(TestSupport.url("ConnMode=shared_memory&DataDir=/tmp"), "").contains("native library"));
        // AutoStartup is only allowed together with shared_memory mode.
        assertEquals("connection mode should be shared_memory.", failure(TestSupport.url("AutoStartup=true"), ""));
        // OSAuth sends the user name \ (one backslash); the server behind the stand-in knows no such role.
        TestSupport.connect().close();
        assertEquals(text("kingbase.con.backend", "role \"\\\" does not exist"), failure(TestSupport.url("OSAuth=true"), ""));
        // Called directly with null, the Windows authentication step fails with kingbase.con.auth
        // and argument 7.
        assertEquals(text("kingbase.con.auth", 7),
            assertThrows(SQLException.class, () -> WindowsAuth.windowsSendAuth(null)).getMessage());
    }
}
