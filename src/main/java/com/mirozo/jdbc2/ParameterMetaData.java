package com.mirozo.jdbc2;

import com.mirozo.Driver;

import java.sql.SQLException;

/**
 * Parameter descriptions of a statement. parameters holds one entry per parameter; when
 * mapPlaceholderToParameter is set, placeholder p (1-based) is parameters[map[p-1]].
 */
public class ParameterMetaData
{
    public int parcount;
    public Parameter[] parameters;
    public int[] mapPlaceholderToParameter;
    protected AbstractJdbc2Statement statement;

    public ParameterMetaData(int count, AbstractJdbc2Statement stat) throws SQLException
    {
        this(count, null, stat, null);
    }

    public ParameterMetaData(int count, Parameter[] par, AbstractJdbc2Statement stat)
            throws SQLException
    {
        this(count, par, stat, null);
    }

    public ParameterMetaData(int count, Parameter[] par, AbstractJdbc2Statement stat, int[] map)
    {
        parcount = count;
        parameters = par;
        statement = stat;
        mapPlaceholderToParameter = map;
    }

    public int getParameterCount() throws SQLException
    {
        return parcount;
    }

    protected int getParIndex(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }

    public int isNullable(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }

    public boolean isSigned(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }

    public int getPrecision(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }

    public int getScale(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }

    public int getParameterType(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }

    public String getParameterTypeName(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }

    public int getParameterMode(int param) throws SQLException
    {
        throw Driver.notImplemented(); // TODO(callable)
    }
}
