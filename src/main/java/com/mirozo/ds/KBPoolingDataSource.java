package com.mirozo.ds;

import com.mirozo.ds.common.BaseDataSource;
import com.mirozo.util.KSQLException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Stack;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * A DataSource that keeps a pool of PooledConnections from a KBConnectionPoolDataSource. Closing a
 * connection puts it back in the pool; when maxConnections are in use (0 means no limit),
 * getConnection waits until one comes back. The pool starts on the first getConnection, or on
 * initialize, with initialConnections physical connections.
 */
public abstract class KBPoolingDataSource extends BaseDataSource implements DataSource
{
    /**
     * The running pools by data source name, so that a lookup of the name finds the same pool.
     */
    private static Hashtable dataSources = new Hashtable();

    private String dataSourceName;
    private int initialConnections = 0;
    private int maxConnections = 0;
    private boolean initialized = false;
    private KBConnectionPoolDataSource source;
    private Stack available = new Stack();
    private Stack used = new Stack();
    private Object lock = new Object();

    /**
     * The running pool named name, or null.
     */
    public static KBPoolingDataSource getDataSource(String name)
    {
        return name == null ? null : (KBPoolingDataSource) dataSources.get(name);
    }

    public String getDescription()
    {
        return "Pooling DataSource '" + dataSourceName + "'";
    }

    /**
     * The ConnectionPoolDataSource that opens the physical connections of the pool.
     */
    public abstract KBConnectionPoolDataSource createConnectionPool();

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    public int getInitialConnections()
    {
        return initialConnections;
    }

    public void setInitialConnections(int initialConnections)
    {
        this.initialConnections = initialConnections;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections)
    {
        this.maxConnections = maxConnections;
    }

    /**
     * Starts the pool: opens initialConnections physical connections and registers the pool
     * under its data source name.
     */
    public void initialize() throws SQLException
    {
        synchronized (lock)
        {
            source = createConnectionPool();
            source.setServerName(getServerName());
            source.setPortNumber(getPortNumber());
            source.setDatabaseName(getDatabaseName());
            source.setUser(getUser());
            source.setPassword(getPassword());
            while (available.size() < initialConnections)
            {
                available.push(source.getPooledConnection());
            }
            initialized = true;
            if (dataSourceName != null)
            {
                dataSources.put(dataSourceName, this);
            }
        }
    }

    /**
     * A connection from the pool.
     */
    public Connection getConnection() throws SQLException
    {
        synchronized (lock)
        {
            if (!initialized)
            {
                initialize();
            }
        }
        return getPooledConnection().getConnection();
    }

    /**
     * A connection from the pool when user and password are those of the pool; otherwise a new
     * physical connection that is not pooled.
     */
    public Connection getConnection(String user, String password) throws SQLException
    {
        if (user == null ? getUser() == null : user.equals(getUser()))
        {
            if (password == null ? getPassword() == null : password.equals(getPassword()))
            {
                return getConnection();
            }
        }
        return super.getConnection(user, password);
    }

    /**
     * Takes a free PooledConnection, opens a new one while fewer than maxConnections are in use,
     * or else waits for one to come back.
     */
    private PooledConnection getPooledConnection() throws SQLException
    {
        PooledConnection pc;
        synchronized (lock)
        {
            while (true)
            {
                if (available == null)
                {
                    throw new KSQLException("kingbase.con.closed");
                }
                if (!available.isEmpty())
                {
                    pc = (PooledConnection) available.pop();
                    break;
                }
                if (maxConnections == 0 || used.size() < maxConnections)
                {
                    pc = source.getPooledConnection();
                    break;
                }
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    throw new KSQLException("kingbase.unusual", e);
                }
            }
            used.push(pc);
        }
        pc.addConnectionEventListener(connectionEventListener);
        return pc;
    }

    /**
     * Closes every physical connection, in use or not, and stops the pool.
     */
    public void close()
    {
        synchronized (lock)
        {
            while (available != null && !available.isEmpty())
            {
                closeQuietly((PooledConnection) available.pop());
            }
            available = null;
            while (used != null && !used.isEmpty())
            {
                closeQuietly((PooledConnection) used.pop());
            }
            used = null;
            lock.notifyAll();
        }
        if (dataSourceName != null)
        {
            dataSources.remove(dataSourceName);
        }
    }

    private static void closeQuietly(PooledConnection pc)
    {
        try
        {
            pc.close();
        }
        catch (SQLException e)
        {
        }
    }

    /**
     * Adds the pool settings to the properties of BaseDataSource.
     */
    public Reference getReference() throws NamingException
    {
        Reference ref = super.getReference();
        ref.add(new StringRefAddr("dataSourceName", dataSourceName));
        ref.add(new StringRefAddr("initialConnections", Integer.toString(initialConnections)));
        ref.add(new StringRefAddr("maxConnections", Integer.toString(maxConnections)));
        return ref;
    }

    /**
     * Puts a closed connection back in the pool, and drops one that failed.
     */
    private ConnectionEventListener connectionEventListener = new ConnectionEventListener()
    {
        public void connectionClosed(ConnectionEvent event)
        {
            PooledConnection pc = (PooledConnection) event.getSource();
            pc.removeConnectionEventListener(this);
            synchronized (lock)
            {
                if (used == null)
                {
                    return;
                }
                if (used.remove(pc))
                {
                    available.push(pc);
                }
                lock.notify();
            }
        }

        public void connectionErrorOccurred(ConnectionEvent event)
        {
            PooledConnection pc = (PooledConnection) event.getSource();
            pc.removeConnectionEventListener(this);
            synchronized (lock)
            {
                if (used == null)
                {
                    return;
                }
                used.remove(pc);
                lock.notify();
            }
            closeQuietly(pc);
        }
    };
}
