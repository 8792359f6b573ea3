package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.jdbc3.AbstractJdbc3Blob;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A JDBC 4 Blob over a large object identified by an Oid. free just closes it.
 * getBinaryStream(pos, length) returns a slice in memory. When the database version is above 60100
 * and the slice starts at 1, the bytes come from one fastpath call to BLOB_DIRECTREAD. In every
 * other case the code seeks and reads the open large object, then closes it.
 */
public abstract class AbstractJdbc4Blob extends AbstractJdbc3Blob
{

    public AbstractJdbc4Blob(KBConnection conn, Oid oid) throws SQLException
    {
	super(conn, oid);
    }

    public void free() throws SQLException
    {
	close();
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException
    {
	int len = (int) length;
	// pos is 1-based. A length of 0 passes the check.
	if (pos < 1 || length < 0) { throw new KSQLException("kingbase.stat.illegalpara"); }

	if (connection.getDatabaseVersion() > 60100 && pos == 1)
	{
	    FastpathArg args[] = new FastpathArg[2];
	    // The first argument takes the Oid's own width: a 4-byte Oid is sent as an int, an 8-byte
	    // one as a long.
	    if(oid.getOidBytes() == 4)
	    {
	    	args[0] = new FastpathArg(oid.getIntValue());
	    }
	    else if(oid.getOidBytes() == 8)
	    {
	    	args[0] = new FastpathArg(oid.getLongValue());
	    }	        
	    args[1] = new FastpathArg(len);
	    byte[] result = largeObjectManager.getFp().getData("BLOB_DIRECTREAD", args);
    	return new ByteArrayInputStream(result);
	}
	
	checkState();
	// Large-object offsets start at 0, so pos 5 seeks to offset 4.
	lo.seek((int) pos - 1, 0);
	byte[] bytes = lo.read(len);
	ByteArrayInputStream ba = new ByteArrayInputStream(bytes);
	// The blob is closed once the bytes are read. The returned stream holds the bytes already read
	// and does not depend on the large object.
	close();
	return ba;
    }
}
