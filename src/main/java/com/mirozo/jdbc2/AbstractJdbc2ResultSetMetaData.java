package com.mirozo.jdbc2;

import com.mirozo.core.Field;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KSQLException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Column metadata built from a Field array. Columns are 1-based, and the last numInternalKeys
 * fields are hidden from the column count.
 */
public abstract class AbstractJdbc2ResultSetMetaData
{
    public AbstractJdbc2ResultSetMetaData(Vector rows, Field[] fields, int numInternalKeys, ResultSet resultSet)
    {
        this.rows = rows;
        this.fields = fields;
        this.numInternalKeys = numInternalKeys;
        this.resultSet=resultSet;
    }

    /**
     * This can be overriden by a subclass with a faster implementation of this method for a
     * particular JDBC revision.
     * 
     * @param column
     *            the first column is 1, the second is 2...
     * @return the Java class name
     * @exception SQLException
     *                if a database access error occurs
     */
    public String getColumnClassName(int column) throws SQLException
    {
        // getField does no range check, so every public accessor calls checkIndex first.
        checkIndex(column);

        Field field = getField(column);

        switch (field.getSQLType())
        {
            case Types.BOOLEAN:
            case Types.BIT:
                return "java.lang.Boolean";

            case Types.TINYINT:
                return "java.lang.Byte";

            case Types.BIGINT:
                return "java.lang.Long";

            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARBINARY:
                return "byte[]";

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return "java.lang.String";

            case Types.NUMERIC:
                return "java.math.BigDecimal";

            case Types.INTEGER:
                return "java.lang.Integer";

            case Types.SMALLINT:
                return "java.lang.Short";

            case Types.REAL:
                return "java.lang.Float";

            case Types.DOUBLE:
                return "java.lang.Double";

            case Types.DATE:
                return "java.sql.Date";

            case Types.TIME:
                return "java.sql.Time";

            case Types.TIMESTAMP:
                return "java.sql.Timestamp";

            case Types.JAVA_OBJECT:
                return "underlying Java class";

            case Types.ARRAY:
                return "java.sql.Array";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.CLOB:
                return "java.sql.Clob";
            case Types.STRUCT:
                return "java.sql.Struct";
            case Types.REF:
                return "java.sql.Ref";
            case Types.DATALINK:
                return "java.net.URL";

            default:
                // A column whose server type name is "unknown" is reported as a String rather than
                // a generic Object.
                if ("unknown".equalsIgnoreCase(field.getPGType()))
                    return "java.lang.String";

                // default to java objects
                return "java.lang.Object";
        }
    }

    /**
     * Whether a column is automatically numbered and thus read only.
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return true if so, false if not
     * @exception SQLException
     *                if a database access error occurs
     */
    public boolean isAutoIncrement(int column) throws SQLException
    {
        checkIndex(column);
        return getField(column).isAutoIncrement();
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();

        switch (sqlType)
        {
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TINYINT:
                return false;

            default:
                return true;
        }
    }

    /*
     * Can the column be a search predicate It's always true
     * 
     * @param column the first column is 1, the second is 2
     * 
     * @return true if they can
     * 
     * @exception SQLException if a database access error occurs
     */
    public boolean isSearchable(int column) throws SQLException
    {
        checkIndex(column);
        // Both branches return true; every valid column is reported searchable.
        switch (getField(column).getSQLType())
        {
            case Types.OTHER:
                return true;
            default:
                return true;
        }
    }

    public boolean isCurrency(int column) throws SQLException
    {
        checkIndex(column);
        String typeName = getField(column).getPGType();

        // Type names are compared case-insensitively, so "MONEY" also counts.
        return typeName.equalsIgnoreCase("cash") || typeName.equalsIgnoreCase("money");
    }

    public int isNullable(int column) throws SQLException
    {
        checkIndex(column);
        // Only getIsNull() == 1 means NOT NULL. Any other value is reported nullable, and
        // columnNullableUnknown is never returned.
        return (((getField(column).getIsNull()) == 1) ? ResultSetMetaData.columnNoNulls
                : ResultSetMetaData.columnNullable);
    }

    public boolean isSigned(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();

        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return true;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return false;

            default:
                return false;
        }
    }

    /**
     * What is the column's normal maximum width in characters?
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return the maximum width
     * @exception SQLException
     *                if a database access error occurs
     */
    public int getColumnDisplaySize(int column) throws SQLException
    {
        checkIndex(column);

        Field field = getField(column);
        String pgType = field.getPGType();
        int sqlType = field.getSQLType();
        int typeMod = field.getMod();

        // Types are matched by server type name, case-insensitively and in this order; the first
        // match decides the width.
        if (pgType.equalsIgnoreCase("int2") || pgType.equalsIgnoreCase("SMALLINT"))
        { // Numeric -32768 to +32768 ergo 6
            return 6;
        }
        else if (pgType.equalsIgnoreCase("int4") || pgType.equalsIgnoreCase("oid")
                || pgType.equalsIgnoreCase("INTEGER") || pgType.equalsIgnoreCase("INT")
                || pgType.equalsIgnoreCase("XMIN"))
        { // Numeric -2147483648 to +2147483648
          // ergo 11
            return 11;
        }
        else if (pgType.equalsIgnoreCase("int8") || pgType.equalsIgnoreCase("BIGINT"))
        { // 20 characters worst case
            // -9223372036854775808
            return 20;
        }
        else if (pgType.equalsIgnoreCase("money"))
        {
            return 12;
        }
        else if (pgType.equalsIgnoreCase("float4") || pgType.equalsIgnoreCase("REAL"))
        {
            return 11;
        }
        else if (pgType.equalsIgnoreCase("float8") || pgType.equalsIgnoreCase("DOUBLE"))
        {
            return 20;
        }
        else if (pgType.equalsIgnoreCase("bool") || pgType.equalsIgnoreCase("BOOLEAN"))
        {
            return 1; // "t" or "f"
        }
        else if (pgType.equalsIgnoreCase("date"))
        {
            return 14; // "yyyy-mm-dd " w BC?
        }
        else if (pgType.equalsIgnoreCase("time"))
        {
            return 8; // "hh:mm:ss "
        }
        else if (pgType.equalsIgnoreCase("timestamp"))
        {

            return 22; // "yyyy-mm-dd hh:mm:ss.f."
        }
        else
        {
            // variable length
            int displaySize;

            // catch-all for BPCHAR, VARCHAR, NUMERIC etc; the type modifier includes a 4 byte header
            if (pgType.equalsIgnoreCase("bpchar") || pgType.equalsIgnoreCase("varchar")
                    || pgType.equalsIgnoreCase("CHAR") || pgType.equalsIgnoreCase("CTID"))
            {
                // Length as stated in the table schema
                displaySize = typeMod == -1 ? Integer.MAX_VALUE : typeMod - 4;
                // No modifier (-1) means no length limit. For example, varchar(10) arrives with
                // typeMod 14 and reports 10.
                return displaySize;
            }
            else if (pgType.equalsIgnoreCase("numeric"))
            {
                // Length = precision + one + scale
                displaySize = typeMod == -1 ? 131089 : (((typeMod - 4) >> 16) & 0xFFFF) + 1 + ((typeMod - 4) & 0xFFFF);

                // numeric(10,2) arrives as typeMod ((10 << 16) | 2) + 4, giving 10 + 1 + 2 = 13.
                return displaySize;
            }
            else
            {
                // 如果都没有匹配上
                displaySize = field.getLength();
                // Any other type falls back to the length the server sent for the field.
                return displaySize;
            }
        }
    }

    /**
     * What is the suggested column title for use in printouts and displays?
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return the column label
     * @exception SQLException
     *                if a database access error occurs
     */
    public String getColumnLabel(int column) throws SQLException
    {
        return getColumnName(column);
    }

    /**
     * What is a column's name?
     * 
     * @param column
     *            the first column is 1, the second is 2...
     * @return column name
     * @exception SQLException
     *                if a database access error occurs
     */
    public String getColumnName(int column) throws SQLException
    {
        checkIndex(column);

        // A null entry in fields falls through to the generated "FIELD" + column name.
        Field field = getField(column); // 扩列序号从1开始，底层从0开始
        if (field != null)
            return field.getName();

        // pg无原名时,命名field扩列序号
        return "FIELD" + column;
    }

    /**
     * What is a column's table's schema? This relies on us knowing the table name....which I don't
     * know how to do as yet. The JDBC specification allows us to return "" if this is not
     * applicable.
     * 
     * @param column
     *            the first column is 1, the second is 2...
     * @return String - the Schema
     * @exception SQLException
     *                if a database access error occurs
     */
    public String getSchemaName(int column) throws SQLException
    {

        return "";
    }

    /**
     * What is a column's number of decimal digits?
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return the precision
     * @exception SQLException
     *                if a database access error occurs
     */
    public int getPrecision(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();
        int typeMod = getField(column).getMod();

        // The cast requires resultSet to be an AbstractJdbc2ResultSet; precision comes from
        // KBTypeInfo, using that connection's varhdrsz.
        return (Integer) KBTypeInfo.getTypeMetaData(sqlType, typeMod,
                ((AbstractJdbc2ResultSet) resultSet).connection.getVarhdrsz()).get("precision");

    }

    /**
     * 解决precision问题
     * <p/>
     * for sql V4
     * 
     * @param column
     * @return
     * @throws SQLException
     */
    private int getPrecisionSV4(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();
        int typeMod = getField(column).getMod();

        switch (sqlType)
        {
            case Types.TIMESTAMP:
                // A negative modifier yields 0 for TIME and TIMESTAMP.
                if (typeMod < 0)
                    return 0;
                return typeMod;
            case Types.TIME:
                if (typeMod < 0)
                    return 0;
                return typeMod;

            case Types.OTHER:
                // Bits 8 to 15 of the modifier: typeMod 0x0A05 gives 10.
                return (0xFF00 & typeMod) >> 8;

            case Types.REAL:
                return 7;
            case Types.DOUBLE:
                return 15;

            case Types.BIGINT:
                return 19;
            case Types.INTEGER:
                return 10;
            case Types.SMALLINT:
                return 5;
            case Types.TINYINT:
                return 3;

            case Types.VARCHAR:
                return typeMod - 4;
            case Types.LONGVARCHAR:
                return 64000;
            case Types.VARBINARY:
                return 64000;
            case Types.CHAR:
                return typeMod - 4;

            case Types.NUMERIC:
                // The high 16 bits of the modifier: typeMod ((10 << 16) | 2) + 4 gives 10.
                return (0xFFFF0000 & typeMod) >> 16;
            case Types.DECIMAL:
                return (0xFFFF0000 & typeMod) >> 16;

            case Types.BLOB:
                return Integer.MAX_VALUE;
            case Types.CLOB:
                return Integer.MAX_VALUE;

            default:
                return 0;
        }
    }

    private int getPrecisionSV3(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();

        switch (sqlType)
        {

            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;

            case Types.FLOAT:
                return 16;
            case Types.REAL:
                return 8;
            case Types.DOUBLE:
                return 16;

            case Types.NUMERIC:
                Field field = getField(column);

                // A modifier of -1 reports precision 38, and getScaleSV3 reports scale 8 for it.
                if (field != null && field.getMod() == -1)
                    return 38;

                if (field != null)
                    return (0xFFFF0000 & field.getMod()) >> 16;
                else
                    return 0;

            case Types.CHAR:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * What is a column's number of digits to the right of the decimal point?
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return the scale
     * @exception SQLException
     *                if a database access error occurs
     */
    public int getScale(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();
        int typeMod = getField(column).getMod();

        // Same cast requirement as getPrecision; the scale comes from the same KBTypeInfo lookup.
        return (Integer) KBTypeInfo.getTypeMetaData(sqlType, typeMod,
                ((AbstractJdbc2ResultSet) resultSet).connection.getVarhdrsz()).get("scale");
    }

    /**
     * 解决scale问题
     * <p/>
     * for sql V4
     * 
     * @param column
     * @return
     * @throws SQLException
     */
    private int getScaleSV4(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();
        int typeMod = getField(column).getMod();

        switch (sqlType)
        {
            case Types.NUMERIC:
                // '-' binds tighter than '&', so this is the low 16 bits of typeMod - 4: typeMod
                // ((10 << 16) | 2) + 4 gives 2.
                return 0x0000FFFF & typeMod - 4;
            case Types.DECIMAL:
                return 0x0000FFFF & typeMod - 4;

            case Types.OTHER:
                // Scale is taken from the low 8 bits only when the high half of the modifier is
                // 4096 or 7176; every other OTHER column reports 0.
                if (((0xFFFF0000 & typeMod) >> 16 == 4096) || ((0xFFFF0000 & typeMod) >> 16 == 7176))
                    return 0x000000FF & typeMod;
        }

        return 0;
    }

    private int getScaleSV3(int column) throws SQLException
    {
        checkIndex(column);

        int sqlType = getField(column).getSQLType();

        switch (sqlType)
        {
            case Types.TINYINT:
                return 0;
            case Types.SMALLINT:
                return 0;
            case Types.INTEGER:
                return 0;

            case Types.FLOAT:
                return 16;
            case Types.REAL:
                return 8;
            case Types.DOUBLE:
                return 16;

            case Types.NUMERIC:
                Field field = getField(column);

                if (field != null && field.getMod() == -1)
                    return 8;

                if (field != null)
                    return (0x0000FFFF & getField(column).getMod()) - 4;
                else
                    return 0;

            case Types.CHAR:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * 2.0 API to add for 2.0 Specification.
     * <p/>
     * What's a column's table's name?
     * 
     * @param column
     *            the first column is 1, the second is 2...
     * @return column name, or "" if not applicable
     * @exception SQLException
     *                if a database access error occurs
     */
    public String getTableName(int column) throws SQLException
    {
        checkIndex(column);
        long tableOid = getField(column).getTableOid().getLongValue();
        if (tableOid == 0)
            return "";
        java.sql.PreparedStatement ps = resultSet.getStatement().getConnection()
                .prepareStatement("select relname from sys_catalog.sys_class where oid = ?");
        try
        {
            ps.setLong(1, tableOid);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : "";
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * 2.0 API to add to Match the ResultSet Interface. The C in ODBC stands for Catalog ?
     * 
     * @param column
     *            the first column is 1, the second is 2...
     * @return catalog name, or "" if not applicable
     * @exception SQLException
     *                if a database access error occurs
     */
    public String getCatalogName(int column) throws SQLException
    {

        return "";
    }

    /**
     * What is a column's SQL Type? (java.sql.Type int)
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return sql type
     * @exception SQLException
     *                if a database access error occurs
     */
    public int getColumnType(int column) throws SQLException
    {
        checkIndex(column);
        return getField(column).getSQLType();
    }

    /**
     * What is a column's data source specific type name?
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return type name
     * @exception SQLException
     *                if a database access error occurs
     */
    public String getColumnTypeName(int column) throws SQLException
    {
        checkIndex(column);
        // The type name is resolved from the OID, the modifier, the statement's connection and the
        // server type name together.
        return KBTypeInfo.getDatabaseTypeName(getField(column).getOID(), getField(column).getMod(),
                resultSet.getStatement().getConnection(), getField(column).getPGType());

    }

    /**
     * Is a column definitely not writable? In reality, we would do some guessing based on the
     * relid's acl, etc. This should return true only if it is guaranteed readonly.
     * 
     * @param column
     *            the first column is 1, the second is 2...
     * @return true if read only
     * @exception SQLException
     *                if a database access error occurs
     */
    public boolean isReadOnly(int column) throws SQLException
    {
        checkIndex(column);
        // Always false for a valid column, so isWritable returns true and isDefinitelyWritable
        // returns false for every column.
        return false;
    }

    /**
     * Is it possible for a write to succeed that isn't read only
     * 
     * @param column
     *            the first column is 1, the second is 2...
     * @return true if it could be writable
     * @exception SQLException
     *                if a database access error occurs
     */
    public boolean isWritable(int column) throws SQLException
    {
        return !isReadOnly(column);
    }

    /**
     * Will a write succeed? In reality, we would do some guessing based on the relid's acl, etc.
     * This should return true only if it is guaranteed that a write will succeed.
     * 
     * @param column
     *            the first column is 1, the second is 2
     * @return true if write is definitely ok
     * @exception SQLException
     *                if a database access error occurs
     */
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        checkIndex(column);
        return false;
    }

    /**
     * Helper to retrieve Field information.
     * 
     * @param column
     *            column to look up
     * @return The Field describing the column
     * @throws SQLException
     *             if column is out of range
     */
    protected Field getField(int column) throws SQLException
    {
        // Column 1 maps to fields[0]. There is no range check here; an out-of-range index throws
        // ArrayIndexOutOfBoundsException, not SQLException.
        return this.fields[(column - 1)];
    }

    /**
     * Helper method for all the other methods in this class. This is used to check the validity of
     * the column parameter that is passed into the method.
     * 
     * @param column
     *            the column number
     * @exception SQLException
     *                thrown if it's invalid
     */
    protected void checkIndex(int column) throws SQLException
    {
        // The upper bound is getColumnCount(), so the internal key fields at the end of the array
        // are rejected as well.
        if ((column < 1) || (column > getColumnCount()))
        {
            throw new KSQLException("kingbase.res.colrange");
        }
    }

    private String getColumnName1(int column) throws SQLException
    {
        // Unlike getColumnName, this does no index check and names a missing field in lower case,
        // "field" + column.
        Field field = getField(column);
        if (field != null)
            return field.getName();

        // pg无原名时,命名field扩列序号
        return "field" + column;
    }

    // ResultSet associated to this metadata
    private ResultSet resultSet;

    protected Vector rows;
    protected Field fields[];
    private int numInternalKeys;

    public int getColumnCount() throws SQLException
    {
        // The internal key fields at the end of the array are not counted: 5 fields with 1
        // internal key give 4 columns.
        return fields.length - numInternalKeys;
    }

    // Interval
    private static final int INTERVAL_DAY = 3;
    private static final int INTERVAL_HOUR = 10;
    private static final int INTERVAL_MINUTE = 11;
    private static final int INTERVAL_SECOND = 12;
}
