package com.mirozo.jdbc4;

import com.mirozo.ds.KBConnectionPoolDataSource;

import java.sql.Connection;

import javax.sql.PooledConnection;

abstract public class AbstractJdbc4ConnectionPool extends KBConnectionPoolDataSource {
    /**
     * The connection and closeOnTransactionCompletion are passed to the new Jdbc4PooledConnection
     * unchanged.
     */
    public PooledConnection getPooledConnection(Connection con, boolean closeOnTransactionCompletion) {
    	return new Jdbc4PooledConnection(con, closeOnTransactionCompletion);
    }
}
