package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.jdbc2.AbstractJdbc2Blob;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Adds the JDBC 3 writing methods of Blob. Positions are 1-based; each call opens the object
 * through checkState and releases it through close.
 */
public abstract class AbstractJdbc3Blob extends AbstractJdbc2Blob
{

    public AbstractJdbc3Blob(KBConnection conn, Oid oid) throws SQLException
    {
        super(conn, oid);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    /**
     * Writes len bytes of bytes, from offset, over the object starting at pos.
     *
     * @return the number of bytes written.
     */
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        if (pos < 1)
            throw new KSQLException("kingbase.stat.illegalpara");
        checkState();
        lo.seek((int) pos - 1, 0);
        lo.write(bytes, offset, len);
        close();
        return len;
    }

    /**
     * The stream opens the object on its first flush and writes from pos.
     */
    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        BlobOutputStream os = new BlobOutputStream(null, connection, oid);
        os.setWritePos((int) pos);
        return os;
    }

    public void truncate(long len) throws SQLException
    {
        checkState();
        lo.truncate(len);
        close();
    }
}
