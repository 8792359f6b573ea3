/*
 * Buffers characters, encodes them with the given charset, and sends them in chunks of up to csize
 * chars to a character large object, reopening it when needed. Each full buffer, and each flush,
 * calls checkState. If the handle is null or its fd is -1, checkState reopens the object by oid,
 * issues "begin;" when no transaction is active, and seeks to writePos - 1. close flushes, closes
 * the handle and commits only a transaction this writer began.
 */
package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

public class ClobWriter extends Writer {

    private CharLargeObject lo;
    private char[] cbuffer;
    private int csize;
    /**
     * Count of buffered chars, from 0 to csize; only cbuffer[0..cpos) is encoded on flush.
     */
    private int cpos;
    private String encoding;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;
    /**
     * One-based and used only when reopening; checkState seeks to writePos - 1, so the default 1
     * means offset 0.
     */
    private int writePos = 1;
    private boolean beginBySelf = false;

    public ClobWriter(CharLargeObject lo, String encoding, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(lo, conn.getLoBuffer(), encoding, conn, oid);
    }

    /**
     * @param lo the CharLargeObject to write to
     * @param csize  the size of the buffer used to improve performance
     */
    public ClobWriter(CharLargeObject lo, int csize, String encoding, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this.lo = lo;
        this.csize = csize;
        this.encoding = encoding;
        this.cbuffer = new char[csize];
        this.cpos = 0;
        this.conn = conn;
        this.oid = oid;
        synchronized (conn) {
            this.largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public void write(int c) throws IOException {
        try {
            if (cpos >= csize) {
                checkState(getWritePos());
                // Reached only when cpos equals csize, so encoding the whole array sends exactly
                // the buffered chars; in a multi-byte charset the byte count can exceed csize.
                lo.write(new String(cbuffer).getBytes(encoding));
                cpos = 0;
            }
            cbuffer[cpos++] = (char) c;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public void write(char[] buf, int off, int len) throws IOException {

        if (buf == null) {
            throw new NullPointerException();
        } else if (off < 0 || (off + len) > buf.length || len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        while (true) {
            // Each pass copies what fits; with csize 4, cpos 2 and len 5 the passes copy 2 then 3
            // chars, flushing once and leaving cpos 3.
            int wlen = Math.min(csize - cpos, len);
            System.arraycopy(buf, off, cbuffer, cpos, wlen);
            off += wlen;
            len -= wlen;
            cpos += wlen;

            if (cpos >= csize) {
                flush();
            }

            // Tested after the copy rather than before, since the guards above already ensure len
            // starts positive.
            if (len <= 0) break;
        }
    }

    public void flush() throws IOException {
        try {
            // With nothing buffered checkState is skipped, so an empty flush never reopens the
            // object or begins a transaction.
            if (cpos > 0) {
                checkState(getWritePos());
                lo.write(new String(cbuffer, 0, cpos).getBytes(encoding));
            }
            cpos = 0;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public void close() throws IOException {
        try {
            // Flushing first makes a repeated close harmless: cpos is 0, so nothing is sent, and
            // lo is null, so it returns.
            flush();
            if (lo == null) {
                //不抛出异常
                return;
            }
            lo.close();
            lo = null;
            cbuffer = null;
            //根据当前处于事务还是非事务状态决定是否需要commit
            if (conn.getIsBegin() && beginBySelf) {
                conn.execSQL("commit;");
                beginBySelf = false;
            }
        } catch (SQLException se) {
            // The handle stays but its fd becomes -1, so a later checkState reopens the object.
            if (lo != null) {
                lo.setFd(-1);//设置fd；
            }
            throw new IOException(se.toString());
        }
    }

    /**
     * 检查CharLargeObject的合法性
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
