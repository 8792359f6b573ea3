package com.mirozo.jdbc4;

import com.mirozo.ds.KBConnectionPoolDataSource;

import java.sql.Connection;

import javax.sql.PooledConnection;

abstract public class AbstractJdbc4ConnectionPool extends KBConnectionPoolDataSource {
    /**
     * The connection and autoCommit are passed to the new Jdbc4PooledConnection
     * unchanged.
     */
    public PooledConnection getPooledConnection(Connection con, boolean autoCommit) {
    	return new Jdbc4PooledConnection(con, autoCommit);
    }
}
