package com.mirozo.util;

import com.mirozo.core.Encoding;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Turns a bound parameter value into the bytes of a Bind message.
 * <p>
 * The Bind format code is chosen by QueryExecutor from the parameter's type oid: binary for
 * 21 int2, 23 int4, 20 int8, 700 float4, 701 float8, 17 bytea, 26 oid, 28 xid and 8098 (tinyint),
 * always for 90 and 91 (large-object locators, bound as an Oid), and for 142 (xml) when the value
 * is a byte[]. For those this class writes the binary send form (big-endian integers, IEEE floats,
 * raw bytes); every other value goes as its text in the connection's encoding.
 */
public class DataConverter
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @param value the bound value; null means SQL NULL
     * @param typeOid the parameter's type oid as the server described it, 0 when unknown
     * @param enc the connection's encoding for text values
     * @return the bytes to send, or null for SQL NULL
     * @throws SQLException (always a KSQLException) when a value does not fit a binary type
     */
    public static byte[] convertObjectToBytes(Object value, int typeOid, Encoding enc) throws SQLException
    {
        if (value == null)
            return null;
        switch (typeOid)
        {
            case 21:
                return toBytes(toLong(value, typeOid, Short.MIN_VALUE, Short.MAX_VALUE), 2);
            case 23:
                return toBytes(toLong(value, typeOid, Integer.MIN_VALUE, Integer.MAX_VALUE), 4);
            case 20:
                return toBytes(toLong(value, typeOid, Long.MIN_VALUE, Long.MAX_VALUE), 8);
            case 8098:
                return toBytes(toLong(value, typeOid, Byte.MIN_VALUE, Byte.MAX_VALUE), 1);
            case 28:
                return toBytes(toLong(value, typeOid, 0, 0xFFFFFFFFL), 4);
            case 26:
            case 90:
            case 91:
                if (value instanceof Oid)
                    return toBytes(((Oid) value).getLongValue(), ((Oid) value).getOidBytes());
                return toBytes(toLong(value, typeOid, 0, 0xFFFFFFFFL), 4);
            case 700:
                return toBytes(Float.floatToIntBits((float) toDouble(value, typeOid)), 4);
            case 701:
                return toBytes(Double.doubleToLongBits(toDouble(value, typeOid)), 8);
            case 17:
                if (value instanceof byte[])
                    return (byte[]) value;
                return enc.encode(value.toString());
            case 142:
                if (value instanceof byte[])
                    return (byte[]) value;
                break;
        }
        return enc.encode(toText(value));
    }

    /**
     * The text form of a value: a byte[] as bytea hex text, a char[] as its characters.
     */
    private static String toText(Object value)
    {
        if (value instanceof char[])
            return new String((char[]) value);
        if (!(value instanceof byte[]))
            return value.toString();
        return toByteaHex((byte[]) value);
    }

    /**
     * The hex text form of a bytea: \x followed by two hex digits per byte.
     */
    public static String toByteaHex(byte[] b)
    {
        StringBuffer sb = new StringBuffer(2 + b.length * 2);
        sb.append("\\x");
        for (int i = 0; i < b.length; i++)
            sb.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
        return sb.toString();
    }

    /**
     * The value as an integer from min to max, a fraction rounded half away from zero.
     */
    private static long toLong(Object value, int typeOid, long min, long max) throws SQLException
    {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? 1 : 0;
        try
        {
            long v = new BigDecimal(toText(value).trim()).setScale(0, BigDecimal.ROUND_HALF_UP).longValueExact();
            if (v >= min && v <= max)
                return v;
        }
        catch (RuntimeException e)
        {
            // not a number, or past the range of a long
        }
        throw new KSQLException("kingbase.prep.type", new Object[]{value, String.valueOf(typeOid)});
    }

    private static double toDouble(Object value, int typeOid) throws SQLException
    {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? 1 : 0;
        try
        {
            return Double.parseDouble(toText(value).trim());
        }
        catch (NumberFormatException e)
        {
            throw new KSQLException("kingbase.prep.type", new Object[]{value, String.valueOf(typeOid)});
        }
    }

    /**
     * The low size bytes of v, big-endian.
     */
    private static byte[] toBytes(long v, int size)
    {
        byte[] b = new byte[size];
        for (int i = size - 1; i >= 0; i--)
        {
            b[i] = (byte) v;
            v >>= 8;
        }
        return b;
    }
}
