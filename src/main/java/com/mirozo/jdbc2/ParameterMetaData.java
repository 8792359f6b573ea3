/*
 * Answers parameter metadata lookups for a prepared statement from an array of Parameter
 * descriptions. Every getter first turns a 1-based parameter number into an array index through
 * getParIndex. getParIndex checks the number against parcount and, when a placeholder map is
 * present, redirects it through the map. The getter then reads one field of the chosen Parameter.
 * The constructors store the arrays they are given by reference, without copying them.
 */
package com.mirozo.jdbc2;

import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Parameter descriptions of a statement. parameters holds one entry per parameter; when
 * mapPlaceholderToParameter is set, placeholder p (1-based) is parameters[map[p-1]].
 */
public class ParameterMetaData
{
    /**
     * Upper bound for valid parameter numbers; getParIndex rejects anything above it before
     * touching either array.
     */
    public int parcount;
    public Parameter[] parameters;
    public int[] mapPlaceholderToParameter;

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
        // May be null, meaning placeholders and parameters line up one to one.
        mapPlaceholderToParameter = map;
    }

    public int getParameterCount() throws SQLException
    {
        return parcount;
    }

    /**
     * The 0-based index into parameters of a 1-based parameter number.
     */
    protected int getParIndex(int param) throws SQLException
    {
        // Only 1..parcount pass, so parameters and the map must hold at least the indexes this
        // yields.
        if (param < 1 || param > parcount)
            throw new KSQLException("kingbase.par.colIndex");
        // Example: with map {2, 0, 1}, parameter 1 reads parameters[2]; with no map it reads
        // parameters[0].
        return mapPlaceholderToParameter == null ? param - 1 : mapPlaceholderToParameter[param - 1];
    }

    public int isNullable(int param) throws SQLException
    {
        return parameters[getParIndex(param)].nullable;
    }

    public boolean isSigned(int param) throws SQLException
    {
        // Only the numeric SQL types count as signed; character, date and every other type report
        // false.
        switch (parameters[getParIndex(param)].parSQLType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return true;
        default:
            return false;
        }
    }

    public int getPrecision(int param) throws SQLException
    {
        return parameters[getParIndex(param)].parPrecision;
    }

    public int getScale(int param) throws SQLException
    {
        return parameters[getParIndex(param)].parScale;
    }

    public int getParameterType(int param) throws SQLException
    {
        return parameters[getParIndex(param)].parSQLType;
    }

    public String getParameterTypeName(int param) throws SQLException
    {
        return parameters[getParIndex(param)].parSYSTypeName;
    }

    /**
     * The return value of a function call (mode 5) counts as an OUT parameter.
     */
    public int getParameterMode(int param) throws SQLException
    {
        // Modes other than 5 pass through unchanged, so parIOType must already hold a
        // java.sql.ParameterMetaData mode constant.
        int mode = parameters[getParIndex(param)].parIOType;
        return mode == 5 ? java.sql.ParameterMetaData.parameterModeOut : mode;
    }
}
