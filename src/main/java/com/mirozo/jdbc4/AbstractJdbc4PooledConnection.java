package com.mirozo.jdbc4;

import com.mirozo.ds.KBPooledConnection;

import java.sql.Connection;

import javax.sql.StatementEventListener;

/**
 * Passes the connection, autoCommit and XA flag unchanged to KBPooledConnection. Statement event
 * listeners are accepted but ignored: both adding and removing do nothing.
 */
public abstract class AbstractJdbc4PooledConnection extends KBPooledConnection {
    public AbstractJdbc4PooledConnection(Connection con, boolean autoCommit, boolean isXA) {
        super(con, autoCommit, isXA);
    }

	public void removeStatementEventListener(StatementEventListener listener) {
	}

	public void addStatementEventListener(StatementEventListener listener) 
	{
	}
}
