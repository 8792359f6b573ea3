package com.mirozo.largeobject;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * Base of LargeObject and CharLargeObject: opens the object on construction and keeps its
 * descriptor. An fd of -1 means closed.
 */
public abstract class AbstractLargeObject
{
    protected Fastpath fp;

    protected Oid oid;

    protected int fd;

    /**
     * Opens the large object oid through LO_OPEN.
     *
     * @param fp the fastpath api.
     * @param oid the oid of the object.
     * @param mode the access mode (LargeObjectManager.READ, WRITE or READWRITE).
     * @exception SQLException if the object cannot be opened.
     */
    protected AbstractLargeObject(Fastpath fp, Oid oid, int mode) throws SQLException
    {
        this.fp = fp;
        this.oid = oid;
        FastpathArg[] args = new FastpathArg[2];
        args[0] = new FastpathArg(oid);
        args[1] = new FastpathArg(mode);
        this.fd = fp.getInteger("LO_OPEN", args);
    }

    public int getFd()
    {
        return fd;
    }

    public void setFd(int fd)
    {
        this.fd = fd;
    }

    public Oid getOID()
    {
        return oid;
    }
}
