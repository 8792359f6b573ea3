package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * Creates, opens and deletes large objects through the fastpath functions BLOB_CREATE,
 * CLOB_CREATE, LO_OPEN and LO_UNLINK. Descriptors are valid only inside a transaction; the callers
 * begin one when the connection has none.
 */
public class LargeObjectManager
{
    /**
     * Access modes passed to LO_OPEN.
     */
    public static final int WRITE = 0x00020000;

    public static final int READ = 0x00040000;

    public static final int READWRITE = READ | WRITE;

    private Fastpath fp;

    public LargeObjectManager(AbstractJdbc2Connection conn) throws SQLException
    {
        fp = conn.getFastpathAPI();
    }

    public Fastpath getFp()
    {
        return fp;
    }

    /**
     * Creates an empty binary large object, used through the BLOB_* functions.
     *
     * @return the oid of the new object.
     */
    public Oid create() throws SQLException
    {
        return fp.getOID("BLOB_CREATE", new FastpathArg[0]);
    }

    /**
     * Creates an empty character large object, used through the CLOB_* functions.
     *
     * @return the oid of the new object.
     */
    public Oid create_clob() throws SQLException
    {
        return fp.getOID("CLOB_CREATE", new FastpathArg[0]);
    }

    public LargeObject openLargeObject(Oid oid) throws SQLException
    {
        return new LargeObject(fp, oid, READWRITE);
    }

    public CharLargeObject openCharLargeObject(Oid oid) throws SQLException
    {
        return new CharLargeObject(fp, oid, READWRITE);
    }

    /**
     * Deletes a large object of either kind.
     */
    public void delete(Oid oid) throws SQLException
    {
        FastpathArg[] args = new FastpathArg[1];
        args[0] = new FastpathArg(oid);
        fp.fastpath("LO_UNLINK", false, args);
    }
}
