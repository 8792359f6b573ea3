package com.mirozo.jdbc4;

import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.util.Oid;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The result set that the JDBC 4 statements create.
 */
public class Jdbc4ResultSet extends AbstractJdbc4ResultSet implements java.sql.ResultSet
{
    public Jdbc4ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status, int updateCount,
            long insertOID, boolean binaryCursor)
    {
        super(statement, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }

    /**
     * Close for servers below version 40100, which skip the release of the large objects.
     */
    public void closeSV3() throws SQLException
    {
        closeInternal();
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkClosed();
        return new Jdbc4ResultSetMetaData(rows, fields == null ? new Field[0] : fields, numInternalKeys, this);
    }

    /**
     * The column holds the oid of a large object.
     */
    public Blob getBlob(int columnIndex) throws SQLException
    {
        Oid oid = getOid(columnIndex);
        return oid == null ? null : new Jdbc4Blob(connection, oid);
    }

    public Clob getClob(int columnIndex) throws SQLException
    {
        Oid oid = getOid(columnIndex);
        return oid == null ? null : new Jdbc4Clob(connection, oid);
    }
}
