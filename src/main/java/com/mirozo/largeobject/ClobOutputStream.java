/*
 * Buffers bytes and sends them in chunks to a character large object, reopening the object when
 * needed. Each full buffer, and each flush, first calls checkState. If the handle is null or its
 * fd is -1, checkState reopens the object by oid, issues "begin;" when no transaction is active,
 * and seeks to writePos - 1. close flushes, closes the handle and commits only a transaction this
 * stream began itself.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class ClobOutputStream extends OutputStream {

    private CharLargeObject lo;
    private byte[] buffer;
    private int bsize;
    /**
     * Count of bytes buffered so far, from 0 to bsize; buffer[0..bpos) is what the next flush
     * sends.
     */
    private int bpos;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;
    /**
     * One-based and used only when reopening: checkState seeks to writePos - 1, so the default 1
     * means offset 0.
     */
    private int writePos = 1;
    /**
     * Set when checkState issued "begin;", so close commits only a transaction this stream
     * started.
     */
    private boolean beginBySelf = false;

    public ClobOutputStream(CharLargeObject charLargeObject, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(charLargeObject, conn.getLoBuffer(), conn, oid);
    }

    /**
     * @param charLargeObject the CharLargeObject to write to
     * @param bsize           the size of the buffer used to improve performance
     */
    public ClobOutputStream(CharLargeObject charLargeObject, int bsize, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = charLargeObject;
        this.bsize = bsize;
        this.buffer = new byte[bsize];
        this.bpos = 0;
        this.conn = conn;
        this.oid = oid;
        synchronized (conn) {
            largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public void write(int b) throws IOException {

        try {
            // check validation of Clob
            if (bpos >= bsize) {
                checkState(getWritePos());
                lo.write(buffer);
                bpos = 0;
            }

            buffer[bpos++] = (byte) b;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public void write(byte[] buf, int off, int len) throws IOException {

        if (buf == null) {
            throw new NullPointerException();
        } else if (off < 0 || (off + len) > buf.length || len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        int end = off + len;
        int wpos = off;
        while (wpos < end) {
            // Each pass copies what fits; with bsize 4, bpos 3 and len 6 the passes copy 1, 4 and
            // 1 bytes, flushing twice and leaving bpos 1.
            int wlen = Math.min(bsize - bpos, end - wpos);
            System.arraycopy(buf, wpos, buffer, bpos, wlen);
            wpos += wlen;
            bpos += wlen;
            if (bpos >= bsize) {
                flush();
            }
        }
    }

    public void flush() throws IOException {

        try {
            // With nothing buffered checkState is skipped, so an empty flush never reopens the
            // object or begins a transaction.
            if (bpos > 0) {
                checkState(getWritePos());
                lo.write(buffer, 0, bpos);
            }
            bpos = 0;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public void close() throws IOException {

        try {
            // Flushing before the null check makes a repeated close harmless: bpos is already 0
            // and lo is null, so it just returns.
            flush();
            if (lo == null) {
                // Don't complain about excessive closure.
                return;
            }
            lo.close();
            lo = null;
            buffer = null;
            //根据当前处于事务还是非事务状态决定是否需要commit
            if (conn.getIsBegin() && beginBySelf) {
                conn.execSQL("commit;");
                beginBySelf = false;
            }
        } catch (SQLException se) {
            // The handle is kept but its fd becomes -1, so the next checkState reopens the object.
            if (lo != null) {
                lo.setFd(-1);//用户关闭后，将lo的fd属性设置为-1,避免写入到普通IO写入到中
            }
            throw new IOException(se.toString());
        }
    }

    /**
     * 检查CharLargeObject的写入位置
     *
     * @throws SQLException
     */
    protected void checkState (int writePos) throws SQLException {
        // Holding the connection lock keeps the check, the "begin;" and the reopen together
        // against other code locking the same connection.
        synchronized (conn) {
            //当流写入结束后，就会将fd 设置为-1
            if (lo == null || lo.getFd() == -1) {
                //当前处于非事务状态，若需要写入事务中，则挑起事务
                if (!conn.getIsBegin()) {
                    conn.execSQL("begin;");
                    this.beginBySelf = true;
                }
                lo = largeObjectManager.openCharLargeObject(oid);
                lo.seek(writePos - 1);
            }
        }
    }

    public int getWritePos () {
        return writePos;
    }

    public void setWritePos (int writePos) {
        this.writePos = writePos;
    }
}
