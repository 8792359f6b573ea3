package com.mirozo.fastpath;

import com.mirozo.core.KB_Stream;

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
