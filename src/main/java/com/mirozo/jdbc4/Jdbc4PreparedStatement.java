/*
 * Prepared statement that builds its result sets, ref-cursor result sets and parameter metadata as
 * JDBC 4 classes; parameter metadata is read from pmd, which the PV31 path fills from the server
 * on first use.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Prepared statement whose result sets and parameter metadata use the JDBC 4 classes.
 */
public class Jdbc4PreparedStatement extends AbstractJdbc4Statement implements PreparedStatement
{
    public Jdbc4PreparedStatement(Jdbc4Connection c, String sql) throws SQLException
    {
        super(c, sql);
    }

    public BaseResultSet createResultSet(Field[] fields, Vector tuples, String status,
            int updateCount, long insertOID, boolean binaryCursor) throws SQLException
    {
        return new Jdbc4ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }

    public KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException
    {
        // The cursor's rows are fetched in the constructor, so this call already goes to the
        // server.
        return new Jdbc4RefCursorResultSet(this, cursorName);
    }

    public ParameterMetaData getParameterMetaDataPV2() throws SQLException
    {
        // Built from pmd as it stands, with no server round trip.
        return new Jdbc4ParameterMetaData(pmd.parcount, pmd.parameters, this);
    }

    /**
     * Fetched from the server once, then reused from pmd.
     */
    public ParameterMetaData getParameterMetaDataPV31() throws SQLException
    {
        if (!isParameterMetaDataGot)
        {
            getParameterMetaDataFromServerPV31();
            // Set only after the fetch returns, so a fetch that throws is tried again on the next
            // call.
            isParameterMetaDataGot = true;
        }
        return new Jdbc4ParameterMetaData(pmd.parcount, pmd.parameters, this,
                pmd.mapPlaceholderToParameter);
    }
}
