package com.mirozo.jdbc3;

import com.mirozo.KBConnection;
import com.mirozo.jdbc2.AbstractJdbc2Clob;
import com.mirozo.largeobject.ClobOutputStream;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Adds the JDBC 3 writing methods of Clob. Positions and lengths count characters, as the
 * CLOB_* functions do; text is encoded with the connection encoding.
 */
public abstract class AbstractJdbc3Clob extends AbstractJdbc2Clob
{

    public AbstractJdbc3Clob(KBConnection conn, Oid oid) throws SQLException
    {
        super(conn, oid);
    }

    public int setString(long pos, String str) throws SQLException
    {
        return setString(pos, str, 0, str.length());
    }

    /**
     * Writes len characters of str, from offset, over the object starting at pos.
     *
     * @return the number of characters written.
     */
    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        if (pos < 1)
            throw new KSQLException("kingbase.stat.illegalpara");
        checkState();
        lo.seek((int) pos - 1);
        lo.write(conn.getEncoding().encode(str.substring(offset, offset + len)));
        close();
        return len;
    }

    /**
     * The stream opens the object on its first flush and writes from pos.
     */
    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        ClobOutputStream os = new ClobOutputStream(null, conn, oid);
        os.setWritePos((int) pos);
        return os;
    }

    public Writer setCharacterStream(long pos) throws SQLException
    {
        ClobWriter w = new ClobWriter(null, conn.getEncoding().name(), conn, oid);
        w.setWritePos((int) pos);
        return w;
    }

    public void truncate(long len) throws SQLException
    {
        checkState();
        lo.truncate(len);
        close();
    }
}
