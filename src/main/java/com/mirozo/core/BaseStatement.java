package com.mirozo.core;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The statement as QueryExecutor drives it: the connection to send on, the factory for results,
 * the server-side statement and portal names, and the warning chain.
 */
public interface BaseStatement extends java.sql.Statement
{
    public BaseConnection getKBConnection();

    /**
     * fields and tuples are both null when the server sent no row description.
     */
    public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status,
            int updateCount, long insertOID, boolean binaryCursor) throws SQLException;

    /**
     * sqlState is the 'C' field of the notice and may be null.
     */
    public void addWarning(String msg, String sqlState);

    public void setResultSetMetaData(ResultSetMetaData rsmd);

    /**
     * Null until the statement has been parsed on the server.
     */
    public String getStatementName();

    public void makeStatementName() throws SQLException;

    public int incPortalID();
}
