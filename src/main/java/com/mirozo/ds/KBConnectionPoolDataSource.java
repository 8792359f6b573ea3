package com.mirozo.ds;

import com.mirozo.ds.common.BaseDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A ConnectionPoolDataSource: each PooledConnection holds one new physical connection, and the
 * handles it gives out start in auto-commit mode.
 */
public abstract class KBConnectionPoolDataSource extends BaseDataSource implements ConnectionPoolDataSource
{
    public String getDescription()
    {
        return "ConnectionPoolDataSource";
    }

    public PooledConnection getPooledConnection() throws SQLException
    {
        return getPooledConnection(getConnection(), true);
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        return getPooledConnection(getConnection(user, password), true);
    }

    /**
     * Wraps the physical connection con; autoCommit is set on it each time a handle is given out.
     */
    public abstract PooledConnection getPooledConnection(Connection con, boolean autoCommit);
}
