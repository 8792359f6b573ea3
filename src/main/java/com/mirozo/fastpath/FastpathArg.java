package com.mirozo.fastpath;

import com.mirozo.core.KB_Stream;
import com.mirozo.util.Oid;

import java.io.IOException;

/**
 * One argument of a fastpath function call, kept as the bytes sent on the wire: an int as 4
 * bytes and a long as 8 bytes, both in network order, and a byte[] as it is.
 */
public class FastpathArg
{
    private byte[] bytes;

    public FastpathArg(int value)
    {
        bytes = new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public FastpathArg(long value)
    {
        bytes = new byte[8];
        for (int i = 7; i >= 0; i--, value >>>= 8)
            bytes[i] = (byte) value;
    }

    /**
     * An oid at its own width: 4 or 8 bytes, as Oid.getOidBytes() gives it.
     */
    public FastpathArg(Oid oid)
    {
        this(oid.getOidBytes() == 8 ? new FastpathArg(oid.getLongValue()).bytes : new FastpathArg(oid.getIntValue()).bytes);
    }

    public FastpathArg(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * Number of bytes send writes: the 4-byte length word and the value.
     */
    int sendSize()
    {
        return 4 + bytes.length;
    }

    void send(KB_Stream stream) throws IOException
    {
        stream.SendInteger(bytes.length, 4);
        stream.Send(bytes);
    }
}
