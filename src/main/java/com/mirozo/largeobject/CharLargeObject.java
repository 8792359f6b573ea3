/*
 * Character large object addressed by the open descriptor fd, sending each read, write, seek,
 * tell, search and truncate to a server function through the fastpath interface. size depends on
 * seek and tell acting on the same descriptor, moving to the end and back. close sends LO_CLOSE
 * once and sets fd to -1, the value ClobInputStream checks before opening the object again.
 */
package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.util.Oid;

import java.sql.SQLException;

public class CharLargeObject extends AbstractLargeObject
{

    protected CharLargeObject(Fastpath fp, Oid oid, int mode) throws SQLException
    {
        super(fp, oid, mode);
    }

    protected void finalize() throws SQLException, Throwable
    {
      super.finalize();
    }

    public void close() throws SQLException
    {
        // fd of -1 marks an object already closed, so a second close sends nothing.
        if (fd != -1)
        {
            FastpathArg[] args = new FastpathArg[1];
            args[0] = new FastpathArg(fd);
            fp.fastpath("LO_CLOSE", false, args);
            fd = -1;
        }
    }

    public byte[] read(int len) throws SQLException
    {
        FastpathArg[] args = new FastpathArg[2];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg(len);
        return fp.getData("CLOB_READ", args);
    }

    public int read(byte buf[], int off, int len) throws SQLException
    {
        byte temp[] = read(len);
        // The server may return fewer bytes than asked; with len 100 and 40 returned, 40 are
        // copied and 40 returned.
        if (temp.length < len) len = temp.length;
        System.arraycopy(temp, 0, buf, off, len);
        return len;
    }

    public void write(byte buf[]) throws SQLException
    {
        FastpathArg[] args = new FastpathArg[2];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg(buf);
        fp.fastpath("CLOB_WRITE", false, args);
    }

    public void write(byte buf[], int off, int len) throws SQLException
    {
        // The slice is copied out because CLOB_WRITE takes a whole array.
        byte temp[] = new byte[len];
        System.arraycopy(buf, off, temp, 0, len);
        write(temp);
    }

    public void seek(int pos, int ref) throws SQLException
    {
        FastpathArg[] args = new FastpathArg[3];
        args[0] = new FastpathArg(fd);
        
        args[1] = new FastpathArg(pos);

        

        // ref 0 seeks from the start and 2 from the end, as seek(int) and size use them.
        args[2] = new FastpathArg(ref);
        

        fp.fastpath("CLOB_LSEEK", false, args);
    }

    public void seek(int pos) throws SQLException
    {
        seek(pos,0);
    }
    

    public int tell() throws SQLException
    {
        FastpathArg[] args = new FastpathArg[1];
        args[0] = new FastpathArg(fd);
        return fp.getInteger("CLOB_TELL",args);
    }

    public long position(byte[] pattern, long start) throws SQLException
    {
        FastpathArg[] args = new FastpathArg[3];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg(pattern);
        // start is narrowed to int, so values beyond the int range lose their high bits.
        args[2] = new FastpathArg((int)start);
        return fp.getInteger("CLOB_POSITION",args);
    }

    public long position(CharLargeObject pattern, long start) throws SQLException
    {
        FastpathArg[] args = new FastpathArg[3];
        args[0] = new FastpathArg(fd);
        // The pattern object is passed by its own descriptor, so it must be open.
        args[1] = new FastpathArg(pattern.fd);
        args[2] = new FastpathArg((int)start);
        return fp.getInteger("CLOB_POSITIONLOB",args);
    }

    
    public void truncate(long len) throws SQLException
    {
        FastpathArg[] args = new FastpathArg[2];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg((int)len);
        fp.fastpath("CLOB_TRUNCATE", false, args);
        
    }

    public int size() throws SQLException
    {
        // seek to the end to read the length, then restore the position
        int size;
        // At position 10 in a 50-unit object: tell gives 10, seeking to the end makes tell give
        // 50, then the position returns to 10 and 50 is returned.
        int cp = tell();
        seek(0,2);
        size = tell();
        seek(cp,0);
        return size;
    }
}
