package com.mirozo.util;

/**
 * An object identifier: an unsigned number of 4 or 8 bytes. The width is the server's oid size
 * for oids read from the wire or bound to large objects; equality and hash code use the value
 * only, so an Oid(int) finds an Oid read from the wire in a Hashtable.
 */
public class Oid
{
    private long value;
    private int size;

    public Oid(int v)
    {
        this(v, 4);
    }

    /**
     * @param v the value; an int is taken as unsigned when the size is 4
     * @param size the width in bytes, 4 or 8
     */
    public Oid(int v, int size)
    {
        this(size == 4 ? v & 0xFFFFFFFFL : v, size);
    }

    public Oid(long v)
    {
        this(v, 4);
    }

    public Oid(long v, int size)
    {
        this.value = v;
        this.size = size;
    }

    /**
     * Parses the decimal text of an oid.
     */
    public Oid(String s)
    {
        this(s, 4);
    }

    public Oid(String s, int size)
    {
        this(Long.parseLong(s.trim()), size);
    }

    /**
     * Decodes the raw big-endian bytes of an oid.
     *
     * @param raw the bytes
     * @param size how many of them to read, 4 or 8
     */
    public Oid(byte[] raw, int size)
    {
        long v = 0;
        for (int i = 0; i < size; i++)
            v = (v << 8) | (raw[i] & 0xFF);
        this.value = v;
        this.size = size;
    }

    public int getIntValue()
    {
        return (int) value;
    }

    public long getLongValue()
    {
        return value;
    }

    /**
     * @return the width in bytes, 4 or 8
     */
    public int getOidBytes()
    {
        return size;
    }

    /**
     * @return true when the value equals v
     */
    public boolean compareTo(int v)
    {
        return value == v;
    }

    public boolean equals(Object o)
    {
        return o instanceof Oid && ((Oid) o).value == value;
    }

    public int hashCode()
    {
        return (int) (value ^ (value >>> 32));
    }

    /**
     * @return the value in decimal digits, unsigned
     */
    public String toString()
    {
        return size == 8 ? Long.toUnsignedString(value) : String.valueOf(value);
    }
}
