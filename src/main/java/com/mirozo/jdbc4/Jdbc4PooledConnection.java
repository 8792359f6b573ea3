package com.mirozo.jdbc4;

import java.sql.Connection;

public class Jdbc4PooledConnection extends AbstractJdbc4PooledConnection
{
    /**
     * Never part of a distributed transaction, so autoCommit is set on each handle given out.
     */
    public Jdbc4PooledConnection(Connection con, boolean autoCommit)
    {
        super(con, autoCommit, false);
    }
}
