package com.mirozo.jdbc4;

import com.mirozo.core.BaseStatement;
import com.mirozo.jdbc2.AbstractJdbc2Statement;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connection class Driver creates by reflection, then opens with openConnection. It makes
 * the JDBC 4 statement classes.
 */
public class Jdbc4Connection extends AbstractJdbc4Connection
{
    public Jdbc4Connection()
    {
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException
    {
        return register(new Jdbc4Statement(this), resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException
    {
        return (PreparedStatement) register(new Jdbc4PreparedStatement(this, sql),
                resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException
    {
        return (CallableStatement) register(new Jdbc4CallableStatement(this, sql),
                resultSetType, resultSetConcurrency);
    }

    /**
     * Statements the user gets are kept in stmts until they close (removeStatement).
     */
    private AbstractJdbc2Statement register(AbstractJdbc2Statement stmt, int resultSetType,
            int resultSetConcurrency)
    {
        stmt.setResultSetType(resultSetType);
        stmt.setResultSetConcurrency(resultSetConcurrency);
        stmts.addElement(stmt);
        return stmt;
    }

    /**
     * The statement execSQL runs the driver's own SQL with: not kept in stmts.
     */
    public BaseStatement createBaseStatement() throws SQLException
    {
        return new Jdbc4Statement(this);
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        if (metadata == null)
            metadata = new Jdbc4DatabaseMetaData(this);
        return metadata;
    }
}
