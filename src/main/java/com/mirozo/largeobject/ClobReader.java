package com.mirozo.largeobject;

import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

public class ClobReader extends Reader {

    private CharLargeObject lo;
    private String cbuffer;
    private int cpos;
    private int bsize;
    private int mpos = 0;
    private String encoding;
    private AbstractJdbc2Connection conn;
    private Oid oid;
    private LargeObjectManager largeObjectManager;
    private boolean beginBySelf = false;

    public ClobReader(CharLargeObject lo, String encoding, AbstractJdbc2Connection conn, Oid oid) throws SQLException {
        this(lo, conn.getLoBuffer(), encoding, conn, oid);
    }

    /**
     * @param lo the CharLargeObject to read from
     * @param bsize  the size of the buffer used to improve performance
     */
    public ClobReader(CharLargeObject lo, int bsize, String encoding, AbstractJdbc2Connection conn, Oid oid) throws SQLException {

        this.lo = lo;
        this.cbuffer = null;
        this.cpos = 0;
        this.bsize = bsize;
        this.encoding = encoding;

        this.conn = conn;
        this.oid = oid;
        synchronized (conn) {
            this.largeObjectManager = conn.getLargeObjectAPI();
        }
    }

    public int read(char[] buf, int off, int len) throws IOException {
        try {
            if (buf == null) {
                throw new NullPointerException();
            } else if (off < 0 || (off + len) > buf.length || len < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            int rpos = 0;
            while (rpos < len) {
                // Refills when nothing is decoded yet or every decoded char has been consumed. It
                // reads up to bsize characters and decodes their bytes with the given encoding.
                if ((cbuffer == null) || (cpos >= cbuffer.length())) {
                    //重新初始化cbuffer
                    checkState();
                    byte[] bbuffer = lo.read(bsize);
                    cbuffer = new String(bbuffer, encoding);
                    cpos = 0;
                }

                // An empty chunk means end of object. The method returns -1 only if nothing was
                // copied in this call. For example, with len 5 and 3 chars left, it returns 3, and
                // the next call returns -1.
                if ((cbuffer == null) || (cbuffer.length() == 0)) {
                    // we are at EOF, return -1 if no bytes read at all otherwise return bytes
                    // read upto now (POSIX like behaviour).
                    return (rpos == 0 ? -1 : rpos);
                }

                buf[off + rpos] = cbuffer.charAt(cpos);
                cpos += 1;
                rpos += 1;
            }

            return rpos;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public void close() throws IOException {
        try {
            if (lo == null) {
                // Don't complain about excessive closure.
                return;
            }
            lo.close();
            lo = null;
            // Commits only a transaction that checkState began itself, never one the caller
            // opened.
            if (conn.getIsBegin() && beginBySelf) {
                conn.execSQL("commit;");
                beginBySelf = false;
            }
        } catch (SQLException se) {
            if (lo != null) {
                lo.setFd(-1);//将fd重新设置为-1，保证下次可以重取
            }
            throw new IOException(se.toString());
        }
    }

    public synchronized void mark(int readlimit) throws IOException {
        try {
            // Marking a closed reader is silently ignored. Otherwise mpos records the reading
            // position: the object's position as given by tell, less the chars still buffered.
            if (lo == null || lo.getFd() == -1) //这里调用了lo的穿透fd属性，来判断用户是否调用了close(),进而直接返回
                return;
            mpos = lo.tell() - (cbuffer == null ? 0 : cbuffer.codePointCount(cpos, cbuffer.length()));
        } catch (SQLException e) {
            throw new IOException(e.toString());
        }
    }

    public synchronized void reset() throws IOException {
        try {
            if (lo == null || lo.getFd() == -1)
                throw new IOException("The Reader has been closed");
            // Seeks the object back to the recorded position relative to its start, and drops the
            // buffered chars so the next read fetches from there.
            lo.seek(mpos);
            cbuffer = null;
        } catch (SQLException se) {
            throw new IOException(se.toString());
        }
    }

    public boolean markSupported() {
        return true;
    }


    /**
     * 对CharLargeObject 进行状态检查
     *
     * @throws SQLException
     */
    protected void checkState() throws SQLException {
        synchronized (conn) {
            //当流写入结束后，就会将fd 设置为-1
            if (lo == null || lo.getFd() == -1) {
                //当前处于非事务状态，若需要写入事务中，则挑起事务
                if (!conn.getIsBegin()) {
                    conn.execSQL("begin;");
                    this.beginBySelf = true;
                }
                lo = this.largeObjectManager.openCharLargeObject(this.oid);
            }
        }
    }
}
