package com.mirozo.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * The built-in type table and the type helpers of result-set and parameter metadata.
 * <p>
 * The table seeds the connection's type caches (oid to name and oid to java.sql.Types) for the
 * types whose name alone would map wrongly or to a server-internal name; every other type is
 * looked up by name in the server catalog. Its order is by DATA_TYPE, as getTypeInfo orders, and
 * is fixed: the connection sets the literal prefix of entries 1 and 6 for old servers. OID and
 * XID are left out on purpose: their width, and so their java.sql.Types, differs per connection.
 * BLOB and CLOB are left out because their oids are not fixed.
 */
public class KBTypeInfo
{
    private static final KBTypeInfo[] allTypeInfo = {
        new KBTypeInfo("TINYINT", 8098, Types.TINYINT),
        new KBTypeInfo("BIGINT", 20, Types.BIGINT),
        new KBTypeInfo("BYTEA", 17, Types.BINARY),
        new KBTypeInfo("CHAR", 1042, Types.CHAR),
        new KBTypeInfo("NUMERIC", 1700, Types.NUMERIC),
        new KBTypeInfo("INTEGER", 23, Types.INTEGER),
        new KBTypeInfo("SMALLINT", 21, Types.SMALLINT),
        new KBTypeInfo("REAL", 700, Types.REAL),
        new KBTypeInfo("DOUBLE", 701, Types.DOUBLE),
        new KBTypeInfo("VARCHAR", 1043, Types.VARCHAR),
        new KBTypeInfo("TEXT", 25, Types.VARCHAR),
        new KBTypeInfo("BOOLEAN", 16, Types.BOOLEAN),
        new KBTypeInfo("DATE", 1082, Types.DATE),
        new KBTypeInfo("TIME", 1083, Types.TIME),
        new KBTypeInfo("TIMESTAMP", 1114, Types.TIMESTAMP)};

    private String typeName;
    private int typeOid;
    private int dataType;
    private String literalPrefix = null;

    private KBTypeInfo(String typeName, int typeOid, int dataType)
    {
        this.typeName = typeName;
        this.typeOid = typeOid;
        this.dataType = dataType;
    }

    /**
     * @return the shared table; a change to an entry is seen by every connection
     */
    public static KBTypeInfo[] getAllTypeInfo()
    {
        return allTypeInfo;
    }

    public int getTypeOid()
    {
        return typeOid;
    }

    public String getTypeName()
    {
        return typeName;
    }

    /**
     * @return the java.sql.Types value
     */
    public int getDataType()
    {
        return dataType;
    }

    /**
     * Sets the text that quotes a literal of this type (the getTypeInfo LITERAL_PREFIX column).
     */
    public void setLiteralPrefix(String prefix)
    {
        literalPrefix = prefix;
    }

    /**
     * The type name that metadata reports for a column or parameter: the server type name
     * (pgType) as the connection's type cache resolved it from the oid. The modifier and the
     * connection do not change it.
     */
    public static String getDatabaseTypeName(Oid oid, int mod, Connection conn, String pgType) throws SQLException
    {
        return pgType;
    }

    /**
     * Precision and scale for a java.sql.Types value and a type modifier.
     * <p>
     * Character types carry the length plus varhdrsz in the modifier (varchar(10) arrives as 14),
     * numeric types ((precision &lt;&lt; 16) | scale) + varhdrsz, time and timestamp types the
     * fractional digits. A modifier of -1 means none: numeric types then report precision 38 and
     * scale 8, the other modifier-based types 0.
     *
     * @return a map with the Integer values "precision" and "scale"
     */
    public static HashMap getTypeMetaData(int sqlType, int typeMod, int varhdrsz)
    {
        int precision = 0;
        int scale = 0;
        switch (sqlType)
        {
            case Types.TIMESTAMP:
            case Types.TIME:
                precision = typeMod < 0 ? 0 : typeMod;
                break;
            case Types.OTHER:
                // Bits 8 to 15 hold the precision; the low 8 bits hold the scale only when the
                // high half is 4096 or 7176.
                if (typeMod != -1)
                {
                    precision = (0xFF00 & typeMod) >> 8;
                    if ((typeMod >> 16) == 4096 || (typeMod >> 16) == 7176)
                        scale = 0xFF & typeMod;
                }
                break;
            case Types.REAL:
                precision = 7;
                break;
            case Types.DOUBLE:
                precision = 15;
                break;
            case Types.BIGINT:
                precision = 19;
                break;
            case Types.INTEGER:
                precision = 10;
                break;
            case Types.SMALLINT:
                precision = 5;
                break;
            case Types.TINYINT:
                precision = 3;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                precision = typeMod < 0 ? 0 : typeMod - varhdrsz;
                break;
            case Types.LONGVARCHAR:
            case Types.VARBINARY:
                precision = 64000;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (typeMod == -1)
                {
                    precision = 38;
                    scale = 8;
                }
                else
                {
                    precision = ((typeMod - varhdrsz) >> 16) & 0xFFFF;
                    scale = (typeMod - varhdrsz) & 0xFFFF;
                }
                break;
            case Types.BLOB:
            case Types.CLOB:
                precision = Integer.MAX_VALUE;
                break;
        }
        HashMap meta = new HashMap();
        meta.put("precision", new Integer(precision));
        meta.put("scale", new Integer(scale));
        return meta;
    }
}
