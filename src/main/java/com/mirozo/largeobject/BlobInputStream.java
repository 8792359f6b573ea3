package com.mirozo.largeobject;

import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * <p>
 * This implements a basic InputStream that knows how to treat a large object
 * as though it were a BinaryStream. This allows java applications to
 * manipulate binary data on the backend through normal InputStream's.
 */

public class BlobInputStream extends InputStream
{

    // current buffer
    private byte[] buffer;

    // position within the current buffer
    private int bpos;

    // number of bytes fetched per read
    private int bsize;

    /**
     * Server-side offset saved by mark and sought by reset. It stays 0 until mark is called.
     */
    private int mpos = 0;

    private LargeObject lo;

    private Oid oid;

    private LargeObjectManager largeObjectManager;

    /**
     * Used as the lock when reopening, and to issue begin and commit.
     */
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
    public BlobInputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid)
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
    public BlobInputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid)
            throws SQLException
    {
        // lo may be null or already closed. The first read reopens it from oid through checkState.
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
                try
                {
                    // Before each fetch, the object is reopened if its descriptor is closed, and a
                    // transaction is begun first when none is active.
                    checkState();
                }catch(Exception e){
                    throw new IOException("Transaction exception during operate large object");
                }
                
                // Read the next buffer
                buffer = lo.read(bsize);
                // A chunk that comes back empty leaves bpos at 0, equal to its length, which the
                // next check reports as end of stream.
                bpos = 0;
            }

            // Handle EOF
            if (bpos >= buffer.length)
                return -1;

            // Rebuilds the unsigned value 0..255 from a signed byte. For example, byte -1 gives
            // 0x7F | 0x80 = 255.
            int ret = buffer[bpos] & 0x7F;
            if ((buffer[bpos] & 0x80) == 0x80)
                ret |= 0x80;

            bpos++;
            return ret;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    /**
     * Commits only a transaction this stream began itself. A transaction opened by the caller is
     * left open.
     */
    public void close() throws IOException
    {
        try
        {
            if (lo != null)
            {
                lo.close();
                lo = null;
            }
            buffer = null;
            if(conn.getIsBegin() && beginBySelf)
            {
                conn.execSQL("commit;");
                beginBySelf = false;
            }
        }
        catch (SQLException se)
        {
            // Marks the descriptor closed so that checkState reopens the object instead of using
            // the old fd.
            if (lo != null)
                lo.setFd(-1);
            throw new IOException(se.toString());
        }
    }

    synchronized public void mark(int readlimit)
    {
        try
        {
            // readlimit is ignored, and nothing is recorded while the object is closed. The bytes
            // still buffered are not read yet, so the mark lies that many before tell.
            if (lo == null || lo.getFd() == -1) return;
            mpos = lo.tell() - (buffer == null ? 0 : buffer.length - bpos);
        }
        catch (SQLException se) { }
    }

    synchronized public void reset() throws IOException
    {
        try
        {
            // The saved offset only applies to an open descriptor, so a closed stream fails here.
            if (lo == null || lo.getFd() == -1) throw new IOException(
                    "The InputStream has been closed");
            lo.seek(mpos);
            buffer = null;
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
                
                lo = largeObjectManager.openLargeObject(oid);
            }
        }
    }
    

    public int available() throws IOException
    {
        int length = 0;
        // Above version 60100, the length comes from the server function BLOB_LENGTH. Older
        // servers open the object and measure it with size. Errors are printed and 0 is returned.
        if(conn.getDatabaseVersion()>60100)
        {
            try
            {
                length = length_V61();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            boolean open = lo != null && lo.getFd() != -1;
            try
            {
                checkState();
                length = lo.size();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            // The older path closes an object it opened only to measure it, committing any
            // transaction it began; an object being read stays open with its position and buffer.
            if (!open)
                close();
        }
        return length;
    }
    
    private int length_V61() throws SQLException
    {
        FastpathArg args[] = new FastpathArg[1];
        // Oid width picks the argument type: 4-byte oids are sent as int and 8-byte oids as long.
        // Any other width leaves args[0] null.
        if (oid.getOidBytes() == 4)
            args[0] = new FastpathArg(oid.getIntValue());
        else if (oid.getOidBytes() == 8)
            args[0] = new FastpathArg(oid.getLongValue());
        
        return largeObjectManager.getFp().getInteger("BLOB_LENGTH",args);
    }
}
