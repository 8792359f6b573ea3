/*
 * Extends the base parameter metadata with the JDBC4 interface, mapping each parameter's SQL type
 * code to a Java class name. The constructors only pass their arguments to the superclass.
 * getParameterClassName checks the index, translates it with getParIndex, then reads parSQLType
 * from the parameters array. The Wrapper methods throw kingbase.unimplemented.
 */
package com.mirozo.jdbc4;

import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.jdbc2.Parameter;
import com.mirozo.jdbc2.ParameterMetaData;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.sql.Types;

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

    public Jdbc4ParameterMetaData(int count, Parameter[] par, AbstractJdbc4Statement stat, int[] map)
    {
        super(count, par, stat, map);
    }

    @Override
    public String getParameterClassName(int param)
            throws SQLException
    {
        // Only the upper bound is tested here: with 3 parameters, 4 throws kingbase.par.colIndex,
        // while 3 goes on to getParIndex.
        if (param > getParameterCount()) {
            throw new KSQLException("kingbase.par.colIndex");
        }
        String className;
        // From here param is the translated position in parameters, which may differ from the
        // caller's index.
        param = getParIndex(param);

        // Case labels are java.sql.Types codes; any code not listed falls to java.lang.Object.
        switch (parameters[param].parSQLType) {
        // All three small integer types report Integer, not Byte or Short.
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            className = "java.lang.Integer";
            break;

        case Types.BIGINT:
            className = "java.lang.Long";
            break;

        case Types.REAL:
            className = "java.lang.Float";
            break;

        case Types.DOUBLE:
            className = "java.lang.Double";
            break;

        // Only NUMERIC maps to BigDecimal; DECIMAL is not listed and reaches the default.
        case Types.NUMERIC:
            className = "java.math.BigDecimal";
            break;

        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            className = "java.lang.String";
            break;

        case Types.DATE:
            className = "java.sql.Date";
            break;

        case Types.TIME:
            className = "java.sql.Time";
            break;

        case Types.TIMESTAMP:
            className = "java.sql.Timestamp";
            break;

        case Types.BIT:
        case Types.BOOLEAN:
            className = "java.lang.Boolean";
            break;

        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            // This is the literal text byte[], not the Class.getName form [B.
            className = "byte[]";
            break;

        case Types.DATALINK:
            className = "java.net.URL";
            break;

        case Types.STRUCT:
            className = "java.sql.Struct";
            break;

        case Types.ARRAY:
            className = "java.sql.Array";
            break;

        case Types.CLOB:
            className = "java.sql.Clob";
            break;

        case Types.BLOB:
            className = "java.sql.Blob";
            break;

        case Types.REF:
            className = "java.sql.Ref";
            break;

        case Types.JAVA_OBJECT:
            // This is a fixed descriptive phrase rather than a loadable class name.
            className = "underlying Java class";
            break;

        // Any other code, such as FLOAT, DECIMAL, OTHER or NULL, lands here.
        default:
            className = "java.lang.Object";
        }
        return className;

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
