package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * This implements a basic OutputStream that write large objects
 *
 */
public class BlobOutputStream extends OutputStream
{

    // The Connection, LargeObjectManager, and LargeObject we are writing to
    private LargeObject lo;

    private LargeObjectManager largeObjectManager;

    private AbstractJdbc2Connection conn;

    private Oid oid;
    
    /**
     * 1-based write position. checkState seeks to pos-1 on reopen, so 1 maps to offset 0.
     */
    private int writePos = 1;


    // Buffer used to improve performance
    private byte[] buf;

    // Size of the buffer
    private int bsize;

    // Position within the buffer
    private int bpos;
    
    /**
     * Set only when checkState issued begin, so close commits only that transaction.
     */
    private boolean beginBySelf = false;

    /**
     * Constructs a new BlobOutputStream
     *
     * @param lo
     *            LargeObject to write to
     * @exception SQLException
     *                if an error occurs
     */
    public BlobOutputStream(LargeObject lo, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        // The buffer size comes from the connection setting.
        this(lo, conn.getLoBuffer(), conn, oid);
    }

    /**
     * @param lo
     *            LargeObject to write to
     * @param bsize
     *            Size of the buffer used to improve write performance
     * @exception SQLException
     *                if one occurs
     */
    public BlobOutputStream(LargeObject lo, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException
    {
        this.lo = lo;
        this.bsize = bsize;
        // buf is always bsize long, and bpos counts the bytes still waiting to be written.
        this.buf = new byte[bsize];
        this.bpos = 0;
        this.conn = conn;
        this.oid = oid;
        synchronized(conn)
        {
            this.largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    /**
     * This method writes a single byte of data, buffering writes for efficiency
     *
     * @param b
     *            The byte to write
     *
     * @exception IOException
     *                if an error occurs
     */
    public void write(int b) throws IOException
    {
        try
        {
            // A full buffer is written only when the next byte arrives, so up to bsize bytes stay
            // pending until flush or close.
            if (bpos >= bsize)
            {
                checkState(getWritePos());

                // lo.write sends again what a partial write left, until all bsize bytes are written.
                lo.write(buf, 0, bsize);

                bpos = 0;
            }

            buf[bpos++] = (byte) b;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    /**
     * Writes a block of data through the buffer into the large object
     *
     * @param buf
     *            Array to read data from
     * @param off
     *            Offset within the array to start reading data
     * @param len
     *            Maximum amount of data to read
     *
     * @exception IOException
     *                if one occurs
     */
    public void write(byte[] buf, int off, int len) throws IOException
    {
        if (buf == null)
            throw new NullPointerException();

        if (off < 0 || off + len > buf.length || len < 0)
            throw new IndexOutOfBoundsException();

        for (int i = off, e = off + len; i < e;)
        {
            // Copies as much as fits in the buffer. For example, with bsize 8, bpos 6 and 10 bytes
            // left, it copies 2, flushes, then copies 8.
            int available = Math.min(bsize - bpos, e - i);

            System.arraycopy(buf, i, this.buf, bpos, available);
            i += available;
            bpos += available;

            // Unlike write(int), this flushes as soon as the buffer fills, so the loop never
            // leaves it full.
            if (bpos >= bsize) this.flush();
        }
    }

    /**
     * Flushes this output stream and forces any buffered output bytes to be
     * written out. The general contract of flush is that calling it is an
     * indication that, if any bytes previously written have been buffered by
     * the implementation of the output stream, such bytes should immediately be
     * written to their intended destination.
     *
     */
    public void flush() throws IOException
    {
        try
        {
            // With nothing buffered, no reopen and no transaction is started.
            if (bpos > 0)
            {
                try
                {
                    checkState(getWritePos());
                }
                catch(Exception e){
                    throw new IOException("Transaction exception during operate large object");
                }
                
                // writePos is not changed here. A reopen always seeks to the value last given to
                // setWritePos.
                lo.write(buf, 0, bpos);
            }
            bpos = 0;
        }
        catch (SQLException se)
        {
            throw new IOException(se.toString());
        }
    }

    /**
     * Flushes any buffered bytes, then closes this output stream and releases
     * any system resources associated with this stream.
     */
    public void close() throws IOException
    {
        try
        {
            // Flush runs first and may reopen the object through checkState, so lo is checked only
            // afterwards.
            flush();
            if (lo == null) return;
            lo.close();
            lo = null;
            buf = null;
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
    
    /**
     * Reopens a closed descriptor, beginning a transaction if none is active, and restores offset
     * pos-1. For example, pos 1 seeks to 0.
     */
    protected void checkState(int pos) throws SQLException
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
                lo.seek(pos-1);
            }
        }
    }

    public int getWritePos()
    {
        return writePos;
    }
    
    public void setWritePos(int writePos)
    {
        this.writePos = writePos;
    }
}
