package com.mirozo.jdbc4;

import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.jdbc2.Parameter;
import com.mirozo.jdbc2.ParameterMetaData;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;

/**
 * Adds the java.sql.ParameterMetaData interface on top of the driver's ParameterMetaData; the
 * constructors only pass their arguments on.
 */
public class Jdbc4ParameterMetaData extends ParameterMetaData
        implements java.sql.ParameterMetaData
{

    public Jdbc4ParameterMetaData(int count, AbstractJdbc2Statement stat)
            throws SQLException
    {
        super(count, stat);
    }

    public Jdbc4ParameterMetaData(int count, Parameter[] par, AbstractJdbc2Statement stat)
            throws SQLException
    {
        super(count, par, stat);
    }

    public Jdbc4ParameterMetaData(int count, Parameter[] par, AbstractJdbc4Statement stat, int[] types)
    {
        super(count, par, stat, types);
    }

    @Override
    public String getParameterClassName(int param)
            throws SQLException
    {
        // Only indexes above the parameter count are rejected here; the index is then remapped by
        // getParIndex before parameters is read.
        if (param > getParameterCount()) {
            throw new KSQLException("kingbase.par.colIndex");
        }
        String ppType;
        param = getParIndex(param);

        // Case labels are the java.sql.Types codes named in the trailing comments; any code not
        // listed falls to java.lang.Object.
        switch (parameters[param].parSQLType) {
        // TINYINT and SMALLINT report java.lang.Integer, the same as INTEGER.
        case -6: // Types.TINYINT:
        case 5: // Types.SMALLINT:
        case 4: // Types.INTEGER:
            ppType = "java.lang.Integer";
            break;

        case -5: // Types.BIGINT:
            ppType = "java.lang.Long";
            break;

        case 7: // Types.REAL:
            ppType = "java.lang.Float";
            break;

        case 8: // Types.DOUBLE:
            ppType = "java.lang.Double";
            break;

        case 2: // Types.NUMERIC
            ppType = "java.math.BigDecimal";
            break;

        case 1: // Types.CHAR:
        case 12: // Types.VARCHAR:
        case -1: // Types.LONGVARCHAR:
            ppType = "java.lang.String";
            break;

        case 91: // Types.DATE:
            ppType = "java.sql.Date";
            break;

        case 92: // Types.TIME:
            ppType = "java.sql.Time";
            break;

        case 93: // Types.TIMESTAMP:
            ppType = "java.sql.Timestamp";
            break;

        case -7: // Types.BIT:
        case 16: // Types.BOOLEAN:
            ppType = "java.lang.Boolean";
            break;

        case -2: // Types.BINARY:
        case -3: // Types.VARBINARY:
        case -4: // Types.LONGVARBINARY:
            ppType = "byte[]";
            break;

        case 70: // Types.DATALINK:
            ppType = "java.net.URL";
            break;

        case 2002: // Types.STRUCT:
            ppType = "java.sql.Struct";
            break;

        case 2003: // Types.ARRAY:
            ppType = "java.sql.Array";
            break;

        case 2005: // Types.CLOB:
            ppType = "java.sql.Clob";
            break;

        case 2004: // Types.BLOB:
            ppType = "java.sql.Blob";
            break;

        case 2006: // Types.REF:
            ppType = "java.sql.Ref";
            break;

        case 2000: // Types.JAVA_OBJECT:
            ppType = "underlying Java class";
            break;

        default:
            ppType = "java.lang.Object";
        }
        return ppType;

    }

    @Override
    public boolean isWrapperFor(Class iface)
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    @Override
    public Object unwrap(Class iface)
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }
}
