package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * An opened large object accessed through the fastpath interface.
 *
 * <p>
 * It provides methods to read, write, seek around, search and truncate
 * the object.
 * </p>
 *
 * @see LargeObjectManager
 */
public class LargeObject extends AbstractLargeObject {

    /**
     * Constructor for large object.
     *
     * @param fp the fastpath api.
     * @param oid the oid of the object.
     * @param mode the mode of access.
     * @exception SQLException
     */
    protected LargeObject(
            Fastpath fp ,
            Oid oid ,
            int mode
    )
            throws SQLException {
        super(fp, oid, mode);
    }

    /**
     * Delegates to the superclass finalizer.
     *
     * @throws Throwable if an error occurs.
     */
    protected void finalize()
            throws SQLException, Throwable {
        super.finalize();
    }

    /**
     * Closes this large object. (equivilant to lo_close)
     *
     * @exception SQLException
     */
    public void close()
            throws SQLException {
        // An fd of -1 marks the object as closed, so repeated calls send no LO_CLOSE. The streams
        // test this same value to decide whether to reopen.
        if ( fd!=-1 ) {
            // Close the large object
            FastpathArg args[] = new FastpathArg[1];
            args[0] = new FastpathArg(fd);
            fp.fastpath("LO_CLOSE", false, args);
            fd = -1;
        }
    }

    /**
     * Reads some data from the object, and return as a byte[] array.
     *
     * @param len the number of bytes to read.
     * @return byte[] array containing data read.
     * @exception SQLException
     */
    public byte[] read (int len)
            throws SQLException {
        FastpathArg args[] = new FastpathArg[2];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg(len);
        // The returned array may be shorter than len, for example near the end of the object.
        return fp.getData("BLOB_READ", args);
    }

    /**
     * Read some data from the object into an existing array.
     *
     * @param buf destination array.
     * @param off offset within array.
     * @param len number of bytes to read.
     * @return the number of bytes actually read
     * @exception SQLException
     */
    public int read (byte[] buf ,
                     int off ,
                     int len)
            throws SQLException {
        byte[] b = read(len);
        // The copy is limited to the bytes actually returned. For example, a request for 100 bytes
        // with 40 left copies 40 and returns 40.
        if ( b.length<len )
            len = b.length;
        // Move the data into the buffer.
        System.arraycopy(b, 0, buf, off, len);
        return len;
    }

    /**
     * Writes data to the object from a byte[] array.
     *
     * @param buf array of data to write.
     * @exception SQLException
     */
    public Object write (byte[] buf)
            throws SQLException {
        FastpathArg args[] = new FastpathArg[2];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg(buf);
        // The result is requested here, and the three-argument write casts it to an Integer count
        // of bytes written.
        return fp.fastpath("BLOB_WRITE", true, args);
    }

    /**
     * Writes data to the object from an existing array.
     *
     * <p>
     * Nothing is written when buf is empty; when fewer than len bytes
     * remain after off, only those are written.
     * </p>
     *
     * @param buf array to write.
     * @param off offset within array.
     * @param len number of bytes of data to write.
     * @exception SQLException
     */
    public Object write (byte[] buf ,
                         int off ,
                         int len)
            throws SQLException {
        // Nothing is sent for a null or empty array, or when off is not below buf.length. In those
        // cases the method returns the text "0" as bytes.
        if( buf != null && buf.length != 0 && buf.length > off ) {
            // len is clamped to the bytes available after off. For example, with buf.length 10,
            // off 4 and len 8, len becomes 6.
            if( len > buf.length - off )
                len = buf.length - off;
            byte [] b = new byte[len];
            System.arraycopy (buf, off, b, 0, len);

            int remaining = len;
            while (remaining > 0) {
                // Each BLOB_WRITE sends only the bytes not yet written, and its result is
                // subtracted from remaining.
                int written = (Integer) write (java.util.Arrays.copyOfRange(b, len - remaining, len));
                remaining -= written;
            }
            // The count of bytes requested is returned as its decimal text, encoded as bytes.
            return Integer.toString(len).getBytes();
        }

        // Return "0" for 0 bytes written.
        return "0".getBytes();
    }

    /**
     * Sets the position within the object.
     *
     * <p>
     * Flag should be either SEEK_SET, SEEK_CUR or SEEK_END.
     * </p>
     *
     * @param pos position within object
     * @param ref Either SEEK_SET, SEEK_CUR or SEEK_END.
     *
     * @exception SQLException
     */
    public void seek (int pos ,
                      int ref)
            throws SQLException {
        FastpathArg args[] = new FastpathArg[3];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg(pos);
        args[2] = new FastpathArg(ref);
        fp.fastpath("BLOB_LSEEK", false, args);
    }

    /**
     * Sets the position within the object, relative to its start.
     *
     * <p>
     * This method is equivilant to <code>seek(pos, 0)</code>
     * </p>
     *
     * @param pos Position to seek to.
     * @exception SQLException
     */
    public void seek (int pos)
            throws SQLException {
        // ref 0 is SEEK_SET in the usual lseek numbering, so pos is measured from the start of the
        // object.
        seek(pos, 0);
    }

    /**
     * Returns the size of the object.
     *
     * @return size of blob.
     * @exception SQLException
     */
    public int size()
            throws SQLException {
        // The current position is saved first because measuring the size moves it.
        int cp = tell();
        // ref 2 is SEEK_END in lseek numbering, so offset 0 lands on the end and tell then yields
        // the size.
        seek(0, 2);
        int sz = tell();
        // Restores the saved position so reads and writes continue where they were.
        seek(cp, 0);
        return ( sz );
    }

    /**
     * Returns the current position within the object.
     *
     * @return Current position.
     * @exception SQLException
     */
    public int tell()
            throws SQLException {
        FastpathArg args[] = new FastpathArg[1];
        args[0] = new FastpathArg(fd);

        return fp.getInteger("BLOB_TELL", args);
    }

    public long position (byte [] pattern , long start)
            throws SQLException {
        FastpathArg args[] = new FastpathArg[3];
        args[0] = new FastpathArg(fd);
        args[1] = new FastpathArg(pattern);
        // start is cast to int before it is sent as the fastpath argument.
        args[2] = new FastpathArg((int)start);
        return fp.getInteger("BLOB_POSITION", args);
    }

    public long position (com.mirozo.largeobject.LargeObject pattern , long start)
            throws SQLException {
        FastpathArg args[] = new FastpathArg[3];
        args[0] = new FastpathArg(fd);
        // The fd of the other open object is sent, so pattern must still be open.
        args[1] = new FastpathArg(pattern.fd);
        args[2] = new FastpathArg((int)start);
        return fp.getInteger("BLOB_POSITIONLOB", args);
    }

    public void truncate (long len)
            throws SQLException {
        FastpathArg args[] = new FastpathArg[2];
        args[0] = new FastpathArg(fd);
        // len is cast to int before it is sent as the fastpath argument.
        args[1] = new FastpathArg((int)len);
        fp.fastpath("BLOB_TRUNCATE", false, args);
    }
}
