/*
 * Column metadata for a result set, built by Jdbc4ResultSet.getMetaData; all lookups come from the
 * JDBC 2 base, and the two wrapper methods throw.
 */
package com.mirozo.jdbc4;

import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2ResultSetMetaData;
import com.mirozo.util.KSQLException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Adds the java.sql.ResultSetMetaData interface to the driver's result-set metadata.
 */
public class Jdbc4ResultSetMetaData extends AbstractJdbc2ResultSetMetaData implements ResultSetMetaData
{
    /**
     * When built by Jdbc4ResultSet, fields is never null, because an empty array is passed
     * instead.
     */
    public Jdbc4ResultSetMetaData(Vector rows, Field[] fields, int numInternalKeys, ResultSet resultSet)
    {
        super(rows, fields, numInternalKeys, resultSet);
    }

    public boolean isWrapperFor(Class iface) throws SQLException
    {
        // Throws for every iface, even this class's own interface.
        throw new KSQLException("kingbase.unimplemented");
    }

    public Object unwrap(Class iface) throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }
}
