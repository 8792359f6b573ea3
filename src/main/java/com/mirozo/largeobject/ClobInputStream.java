package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Character counterpart of BlobInputStream, reading a CharLargeObject through CLOB_READ.
 */
public class ClobInputStream extends InputStream
{

    // current buffer
    private byte[] buffer;

    // position within the current buffer
    private int bpos;

    // number of characters fetched per read
    private int bsize;

    private int mpos = 0;

    // position within the buffer fetched at mpos, saved by mark
    private int mbpos = 0;

    private CharLargeObject lo;

    private Oid oid;

    private LargeObjectManager largeObjectManager;

    private AbstractJdbc2Connection conn;
    
    // true when this stream began the transaction itself
    private boolean beginBySelf = false;

    /**
     * Create a new InputStream based on the large object
     *
     * @param lo
     *            LargeObject that this is wrapping
     * @throws SQLException
     *             If an error occurs
     */
    public ClobInputStream(CharLargeObject lo, AbstractJdbc2Connection conn, Oid oid)
            throws SQLException
    {
        this(lo, conn.getLoBuffer(), conn, oid);
    }

    /**
     * Create a new InputStream based on the large object
     *
     * @param lo
     *            LargeObject that this is wrapping
     * @param bsize
     *            Size of the buffer used to improve performance
     * @throws SQLException
     *             If an error occurs
     */
    public ClobInputStream(CharLargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid)
            throws SQLException
    {
        this.lo = lo;
        this.buffer = null;
        this.bpos = 0;
        this.bsize = bsize;
        this.conn = conn;
        this.oid = oid;
        synchronized (conn)
        {
            this.largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    /**
     * @see java.io.InputStream#read()
     *
     * @return The next byte on the input stream
     *
     * @throws IOException
     *             Thrown by LargeObject
     */
    public int read() throws IOException
    {
        try
        {
            // Check the buffer
            if (buffer == null || bpos >= buffer.length)
            {
                // A SQLException from reopening reaches the catch below and becomes an IOException
                // carrying its text.
                checkState();
                
                // Read the next buffer
                buffer = lo.read(bsize);
                bpos = 0;
            }

            // Handle EOF
            if (bpos >= buffer.length) return -1;

            // Rebuilds the unsigned value 0..255 from a signed byte. For example, byte -1 gives
            // 255.
            int ret = buffer[bpos] & 0x7F;
            if ((buffer[bpos] & 0x80) == 0x80) ret |= 0x80;

            bpos++;
            return ret;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    public void close() throws IOException
    {
        try
        {
            // A null lo ends close early. The commit step runs only after an open object has been
            // closed here.
            if (lo == null) return;
            lo.close();
            lo = null;
            buffer = null;
            if(conn.getIsBegin() && beginBySelf)
            {
                conn.execSQL("commit;");
                beginBySelf = false;
            }
        }
        catch (SQLException se)
        {
            if (lo != null)
                lo.setFd(-1);
            throw new IOException(se.toString());
        }
    }

    synchronized public void mark(int readlimit)
    {
        try
        {
            // readlimit is ignored, and nothing is recorded while the object is closed. mpos is
            // where the current buffer starts (tell less the chars fetched into it), mbpos the
            // position within it.
            if (lo == null || lo.getFd() == -1) return;
            mpos = lo.tell() - (buffer == null ? 0 : (int) conn.getEncoding().decode(buffer).codePoints().count());
            mbpos = bpos;
        }
        catch (SQLException se) { }
    }

    synchronized public void reset() throws IOException
    {
        try
        {
            if (lo == null || lo.getFd() == -1) throw new IOException(
                    "The InputStream has been closed");
            lo.seek(mpos);
            // The buffer the mark fell in is fetched again and read on from the marked byte.
            buffer = lo.read(bsize);
            bpos = mbpos;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    public boolean markSupported()
    {
        return true;
    }
    
    protected void checkState() throws SQLException
    {
        synchronized (conn)
        {
            if(lo == null || lo.getFd() == -1)
            {
                if(!conn.getIsBegin())
                {
                    conn.execSQL("begin;");
                    beginBySelf = true;
                }
                
                // Opens the object as a CharLargeObject so that reads go through the CLOB
                // functions.
                lo = largeObjectManager.openCharLargeObject(oid);
            }
        }
    }
}
