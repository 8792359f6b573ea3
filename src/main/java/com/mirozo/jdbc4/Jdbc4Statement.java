/*
 * Plain statement that Jdbc4Connection creates both for user statements and for its own internal
 * SQL; it builds JDBC 4 result sets and ref-cursor result sets, and gives no parameter metadata.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Plain statement whose result sets use the JDBC 4 classes.
 */
public class Jdbc4Statement extends AbstractJdbc4Statement implements Statement
{
    public Jdbc4Statement(Jdbc4Connection c)
    {
        super(c);
    }

    public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status,
            int updateCount, long insertOID, boolean binaryCursor) throws SQLException
    {
        return new Jdbc4ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }

    public KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException
    {
        // The constructor runs FETCH ALL on the named cursor, so the rows are read here.
        return new Jdbc4RefCursorResultSet(this, cursorName);
    }

    public ParameterMetaData getParameterMetaDataPV2() throws SQLException
    {
        // A plain statement takes no parameters, so both protocol variants throw.
        throw Driver.notImplemented();
    }

    public ParameterMetaData getParameterMetaDataPV31() throws SQLException
    {
        throw Driver.notImplemented();
    }
}
