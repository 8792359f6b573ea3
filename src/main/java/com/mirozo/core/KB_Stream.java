package com.mirozo.core;

import com.mirozo.util.KSQLException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The wire stream of one connection; the protocol code also locks on it. Every integer is
 * big-endian (network order), ReceiveInteger and ReceiveIntegerR alike, and reads of 1 and 2
 * bytes are sign-extended. Send methods only buffer until flush and throw IOException; Receive
 * methods throw KSQLException (kingbase.con.ioerror, also at end of stream).
 */
public abstract class KB_Stream
{
    public InputStream sys_input;
    public OutputStream sys_output;

    public void SendChar(int c) throws IOException
    {
        sys_output.write(c);
    }

    /**
     * Writes the low siz bytes of val, most significant first.
     */
    public void SendInteger(int val, int siz) throws IOException
    {
        for (int i = siz - 1; i >= 0; i--)
            sys_output.write(val >> (8 * i));
    }

    public void Send(byte[] buf) throws IOException
    {
        sys_output.write(buf);
    }

    /**
     * Writes exactly siz bytes: buf cut to siz, or padded with zero bytes when shorter.
     */
    public void Send(byte[] buf, int siz) throws IOException
    {
        int n = Math.min(buf.length, siz);
        sys_output.write(buf, 0, n);
        for (int i = n; i < siz; i++)
            sys_output.write(0);
    }

    public void flush() throws IOException
    {
        sys_output.flush();
    }

    public void close() throws IOException
    {
        sys_output.close();
        sys_input.close();
    }

    /**
     * One byte, 0..255.
     */
    public int ReceiveChar() throws SQLException
    {
        try
        {
            int c = sys_input.read();
            if (c < 0)
                throw new EOFException();
            return c;
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * A signed integer of siz bytes, most significant first.
     */
    public int ReceiveIntegerR(int siz) throws SQLException
    {
        int n = 0;
        for (int i = 0; i < siz; i++)
            n = (n << 8) | ReceiveChar();
        if (siz < 4)
            n = (n << (32 - 8 * siz)) >> (32 - 8 * siz);
        return n;
    }

    /**
     * The same as ReceiveIntegerR: skipMessage uses the value as a message length.
     */
    public int ReceiveInteger(int siz) throws SQLException
    {
        return ReceiveIntegerR(siz);
    }

    /**
     * Reads up to and including a NUL and decodes the bytes before it.
     */
    public String ReceiveString(Encoding enc) throws SQLException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c = ReceiveChar(); c != 0; c = ReceiveChar())
            buf.write(c);
        return enc.decode(buf.toByteArray());
    }

    public byte[] Receive(int n) throws SQLException
    {
        byte[] b = new byte[n];
        try
        {
            for (int off = 0; off < n; )
            {
                int r = sys_input.read(b, off, n - off);
                if (r < 0)
                    throw new EOFException();
                off += r;
            }
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
        return b;
    }

    public void Skip(int n) throws SQLException
    {
        Receive(n);
    }

    /**
     * Reads the rest of a version 3 row after its type byte: Int32 length, Int16 column count,
     * then per column an Int32 length (-1 is NULL, a null element) and the bytes.
     */
    public byte[][] ReceiveTuplePV3(int nf, boolean bin) throws SQLException
    {
        ReceiveIntegerR(4);
        ReceiveIntegerR(2);
        byte[][] answer = new byte[nf][];
        for (int i = 0; i < nf; i++)
        {
            int len = ReceiveIntegerR(4);
            if (len != -1)
                answer[i] = Receive(len);
        }
        return answer;
    }

    /**
     * Reads a version 2 row: a null bitmap of (nf + 7) / 8 bytes, most significant bit first (a
     * clear bit is NULL), then per value an Int32 size and the bytes. The size of a text row
     * counts its own 4 bytes; that of a binary row does not.
     */
    public byte[][] ReceiveTuplePV2(int nf, boolean bin) throws SQLException
    {
        byte[] bitmap = Receive((nf + 7) / 8);
        byte[][] answer = new byte[nf][];
        for (int i = 0; i < nf; i++)
        {
            if ((bitmap[i / 8] & (0x80 >> (i % 8))) != 0)
                answer[i] = Receive(ReceiveIntegerR(4) - (bin ? 0 : 4));
        }
        return answer;
    }
}
