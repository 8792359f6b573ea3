/*
 * Exercises the driver's DataSource classes against the test server: a plain data source, a pooled
 * connection with its handles and events, the pooling data source with its connection limit and
 * name registry, and the JNDI Reference round trip through Jdbc4ObjectFactory. setUp fills the
 * same server, port, database and credentials into any BaseDataSource, and one() reads a single
 * integer so tests can compare backend pids. Equal pids show that a pool reused a physical
 * session; different pids show that a fresh one was opened.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import com.mirozo.ds.common.BaseDataSource;
import com.mirozo.jdbc4.Jdbc4ConnectionPool;
import com.mirozo.jdbc4.Jdbc4ObjectFactory;
import com.mirozo.jdbc4.Jdbc4PoolingDataSource;
import com.mirozo.jdbc4.Jdbc4SimpleDataSource;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import org.junit.jupiter.api.Test;

/** Data sources against the stand-in. */
class DataSourceTest
{
    static <T extends BaseDataSource> T setUp(T ds)
    {
        String url = TestSupport.url();
        ds.setServerName("localhost");
        ds.setPortNumber(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1, url.lastIndexOf('/'))));
        ds.setDatabaseName("test");
        ds.setUser("postgres");
        ds.setPassword("");
        return ds;
    }

    /**
     * Returns the first column of the first row as an int, failing if there is no row.
     */
    static int one(Connection c, String sql) throws SQLException
    {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void simpleDataSource() throws Exception
    {
        KingbaseDataSource ds = setUp(new KingbaseDataSource());
        try (Connection c = ds.getConnection())
        {
            assertEquals(1, one(c, "select 1"));
        }
        // Credentials passed here are used instead of the ones set on the data source.
        try (Connection c = ds.getConnection("postgres", ""))
        {
            assertEquals(2, one(c, "select 2"));
        }
        // The port is free once the socket closes, so the next connection attempt must fail.
        try (ServerSocket s = new ServerSocket(0))
        {
            ds.setPortNumber(s.getLocalPort());
        }
        assertThrows(SQLException.class, ds::getConnection);
    }

    @Test
    void pooledConnectionHandles() throws Exception
    {
        PooledConnection pc = setUp(new Jdbc4ConnectionPool()).getPooledConnection();
        // A one-element array lets the anonymous listener increment a counter the test reads.
        int[] closed = new int[1];
        pc.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent e)
            {
                closed[0]++;
            }

            // Any error event fails the test, since nothing here should break the physical
            // connection.
            public void connectionErrorOccurred(ConnectionEvent e)
            {
                fail("error event");
            }
        });
        Connection c1 = pc.getConnection();
        int pid = one(c1, "select pg_backend_pid()");
        // Closing a handle fires connectionClosed once but keeps the physical session open.
        c1.close();
        assertEquals(1, closed[0]);
        assertTrue(c1.isClosed());
        Connection c2 = pc.getConnection();
        // The same pid shows the new handle uses the same physical session.
        assertEquals(pid, one(c2, "select pg_backend_pid()"));
        // Asking for a new handle closes the previous one without a connectionClosed event, so the
        // count stays at 1.
        Connection c3 = pc.getConnection();
        assertTrue(c2.isClosed());
        assertThrows(SQLException.class, c2::createStatement);
        assertEquals(1, closed[0]);
        // Closing the pooled connection closes its current handle, and it gives out no more
        // handles.
        pc.close();
        assertTrue(c3.isClosed());
        assertThrows(SQLException.class, pc::getConnection);
    }

    /** A handle closed inside a transaction rolls it back; the next handle is in auto-commit. */
    @Test
    void handleCloseRollsBack() throws Exception
    {
        PooledConnection pc = setUp(new Jdbc4ConnectionPool()).getPooledConnection();
        Connection c = pc.getConnection();
        try (Statement st = c.createStatement())
        {
            st.execute("drop table if exists ds_t1");
            st.execute("create table ds_t1 (i int)");
            // Auto-commit is turned off only after the table is created, so the table itself stays
            // committed.
            c.setAutoCommit(false);
            st.executeUpdate("insert into ds_t1 values (1)");
        }
        c.close();
        c = pc.getConnection();
        // The next handle starts in auto-commit and sees no row, so the earlier close rolled back
        // the insert.
        assertTrue(c.getAutoCommit());
        assertEquals(0, one(c, "select count(*) from ds_t1"));
        pc.close();
    }

    @Test
    void poolingDataSource() throws Exception
    {
        Jdbc4PoolingDataSource ds = setUp(new Jdbc4PoolingDataSource());
        ds.setDataSourceName("ds_pool");
        // A single connection, opened at start, makes the pool block a second request.
        ds.setInitialConnections(1);
        ds.setMaxConnections(1);
        try
        {
            Connection c1 = ds.getConnection();
            int pid = one(c1, "select pg_backend_pid()");
            c1.close();
            Connection c2 = ds.getConnection();
            // The same pid shows the closed handle went back to the pool and was reused.
            assertEquals(pid, one(c2, "select pg_backend_pid()"));
            // a running pool is found again by its name
            assertSame(ds, new Jdbc4ObjectFactory().getObjectInstance(ds.getReference(), null, null, null));
            // The request runs on another thread because it must block while c2 is checked out;
            // SQLException is wrapped in CompletionException to leave the lambda.
            CompletableFuture<Connection> f = CompletableFuture.supplyAsync(() -> {
                try
                {
                    return ds.getConnection();
                }
                catch (SQLException e)
                {
                    throw new CompletionException(e);
                }
            });
            Thread.sleep(300);
            // After 300 ms the request must still be waiting, since the only connection is in use.
            assertFalse(f.isDone());
            // Returning c2 lets the waiting request take that same session within 10 seconds.
            c2.close();
            Connection c3 = f.get(10, TimeUnit.SECONDS);
            assertEquals(pid, one(c3, "select pg_backend_pid()"));
            c3.close();
        }
        finally
        {
            ds.close();
        }
        // A closed pool refuses to hand out connections.
        assertThrows(SQLException.class, ds::getConnection);
    }

    /** Statements answer the handle; one that meets an ended session drops the connection from the pool. */
    @Test
    void statementsBelongToTheHandle() throws Exception
    {
        Jdbc4PoolingDataSource ds = setUp(new Jdbc4PoolingDataSource());
        ds.setDataSourceName("ds_stmt");
        ds.setMaxConnections(1);
        try
        {
            Connection c = ds.getConnection();
            Statement st = c.createStatement();
            // Statements of every kind report the pool's handle, not the physical connection
            // behind it.
            assertSame(c, st.getConnection());
            assertSame(c, c.prepareStatement("select 1").getConnection());
            assertSame(c, c.prepareCall("select 1").getConnection());
            int pid = one(c, "select pg_backend_pid()");
            // Another session ends this one's backend, waiting up to 5000 ms for it to exit.
            try (Connection o = TestSupport.connect(); PreparedStatement ps = o.prepareStatement("select pg_terminate_backend(?, 5000)"))
            {
                ps.setInt(1, pid);
                ps.executeQuery().close();
            }
            assertThrows(SQLException.class, () -> st.executeQuery("select 1"));
            assertTrue(c.isClosed()); // the pool heard connectionErrorOccurred and closed the pooled connection
            try (Connection c2 = ds.getConnection())
            {
                // The pool opened a new physical session, so the pid differs.
                assertNotEquals(pid, one(c2, "select pg_backend_pid()"));
            }
        }
        finally
        {
            ds.close();
        }
    }

    @Test
    void referenceRoundTrip() throws Exception
    {
        Jdbc4PoolingDataSource pool = setUp(new Jdbc4PoolingDataSource());
        pool.setDataSourceName("ds_ref");
        pool.setInitialConnections(1);
        pool.setMaxConnections(3);
        // One instance of each data source kind, all set up alike.
        BaseDataSource[] all = { setUp(new KingbaseDataSource()), setUp(new Jdbc4SimpleDataSource()),
                                 setUp(new Jdbc4ConnectionPool()), pool };
        for (BaseDataSource ds : all)
        {
            // Each is turned into a Reference and rebuilt by the factory; the pool here was never
            // asked for a connection and a fresh object is expected, unlike the running pool in
            // poolingDataSource.
            BaseDataSource back = (BaseDataSource) new Jdbc4ObjectFactory().getObjectInstance(ds.getReference(), null, null, null);
            assertNotSame(ds, back);
            assertEquals(ds.getClass(), back.getClass());
            // Equal references show every stored property survived the round trip.
            assertEquals(ds.getReference(), back.getReference());
            if (back instanceof ConnectionPoolDataSource)
            {
                PooledConnection pc = ((ConnectionPoolDataSource) back).getPooledConnection();
                // The handle is not closed separately; closing the pooled connection closes it.
                assertEquals(1, one(pc.getConnection(), "select 1"));
                pc.close();
            }
            else
            {
                try (Connection c = ((DataSource) back).getConnection())
                {
                    assertEquals(1, one(c, "select 1"));
                }
                // The rebuilt pool opened a connection above, so it is closed to end its sessions.
                if (back instanceof Jdbc4PoolingDataSource)
                {
                    ((Jdbc4PoolingDataSource) back).close();
                }
            }
        }
    }
}
