package com.mirozo.core;

import com.mirozo.util.Oid;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The result set as the query executor and the connection see it: a java.sql.ResultSet that can
 * be refilled in place by a later run of the executor.
 */
public interface BaseResultSet extends ResultSet
{
    /**
     * The statement this result set belongs to; the executor takes the connection and maxRows
     * from it when it re-runs SQL into this result set.
     */
    public BaseStatement getKBStatement();

    /**
     * Refills this result set with the given result, as createResultSet would have built it. The
     * cursor goes back before the first row.
     */
    public void reInit(Field[] fields, Vector tuples, String status, int updateCount, long insertOID,
            boolean binaryCursor) throws SQLException;

    /**
     * Position of the server cursor after the rows just received.
     */
    public void setFetchPosition(int fetchPosition);

    /**
     * Number of fields, 0 when the result has no row description.
     */
    public int getColumnCount();

    /**
     * Number of rows held, 0 when the result has no rows.
     */
    public int getTupleCount();

    /**
     * The value of a column of the current row as an Oid.
     */
    public Oid getOid(int column) throws SQLException;

    /**
     * A statement made only for this result set; close() closes it too.
     */
    public void setTemporaryStatement(Statement stmt);
}
