/*
 * Reads a large object named by an Oid through the connection's large-object manager. When the
 * server version number is above 60100, length and reads from position 1 go through fastpath
 * server functions. Every other read opens the object with checkState, works on the handle in lo,
 * and ends with close. Callers pass 1-based positions, and these are turned into the 0-based
 * offsets the large object uses. To search with a Blob of another class, the code first copies it
 * into a temporary large object, searches, and then deletes the copy.
 */
package com.mirozo.jdbc2;

import com.mirozo.KBConnection;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.largeobject.BlobInputStream;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public abstract class AbstractJdbc2Blob {
	protected Oid oid;
	/**
	 * Holds an open handle only between checkState and close, because close sets it back to null.
	 */
	protected LargeObject lo;
	/**
	 * Set only when checkState issued the begin, so close commits that transaction and no
	 * transaction the caller opened.
	 */
	private boolean beginBySelf = false;
	protected AbstractJdbc2Connection connection = null;
	protected LargeObjectManager largeObjectManager = null;
	public AbstractJdbc2Blob(KBConnection conn, Oid oid) throws SQLException {
		this.oid = oid;

		synchronized (conn)
		{
			// Read the largeobject API
			this.largeObjectManager = conn.getLargeObjectAPI();
		}
		// The cast needs conn to be an AbstractJdbc2Connection, or a ClassCastException is thrown.
		connection = (AbstractJdbc2Connection) conn;
	}

	public long length() throws SQLException {
		// newer servers report the length through a fastpath call
		if (connection.getDatabaseVersion() > 60100) {
			return this.length_V61();
		}

		// Older servers open the object, take its size and close it again.
		checkState();
		int l = lo.size();
		close();
		return l;
	}

	private int length_V61() throws SQLException {
		FastpathArg args[] = new FastpathArg[1];
		// The Oid is sent as an int or a long to match its 4- or 8-byte width; any other width
		// leaves args[0] null.
		if (oid.getOidBytes() == 4)
			args[0] = new FastpathArg(oid.getIntValue());
		else if (oid.getOidBytes() == 8)
			args[0] = new FastpathArg(oid.getLongValue());
		return largeObjectManager.getFp().getInteger("BLOB_LENGTH", args);
	}

	public InputStream getBinaryStream() throws SQLException {
		return new BlobInputStream(lo, connection, oid);
	}

	public byte[] getBytes(long pos, int length) throws SQLException {
		if(pos<1||length<0)   	
			throw new KSQLException("kingbase.stat.illegalpara");
		// newer servers can read from the start directly through a fastpath call
		if (connection.getDatabaseVersion() > 60100) {
			// Only position 1 uses the direct read; a later start falls through to open, seek and
			// read.
			if (pos == 1) {
				FastpathArg args[] = new FastpathArg[2];
				if (oid.getOidBytes() == 4)
					args[0] = new FastpathArg(oid.getIntValue());
				else if (oid.getOidBytes() == 8)
					args[0] = new FastpathArg(oid.getLongValue());
				args[1] = new FastpathArg(length);

				return largeObjectManager.getFp().getData("BLOB_DIRECTREAD", args);
			}
		}

		checkState();

		// Positions are 1-based and offsets 0-based, so pos 5 seeks to byte 4; pos is cast to int
		// first.
		lo.seek((int) pos - 1, 0);
		byte[] buf = lo.read(length);
		close();
		return buf;
	}

	public long position(byte[] pattern, long start) throws SQLException {
		if(start<1)   	
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		// start 3 searches from offset 2, and a match found at offset 5 is returned as 6;
		// not found (-1) stays -1.
		long p = lo.position(pattern, start - 1);
		p = p < 0 ? -1 : p + 1;
		close();
		return p;
	}

	public long position(Blob pattern, long start) throws SQLException {
		if(start<1)   	
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		long p = -1;
		if (pattern instanceof AbstractJdbc2Blob) {
			// The pattern is opened for the search, since its lo lives only between checkState
			// and close.
			((AbstractJdbc2Blob) pattern).checkState();
			p = lo.position(((AbstractJdbc2Blob) pattern).lo, start - 1);
			((AbstractJdbc2Blob) pattern).close();
		} else {
			LargeObject lob = null;
			try {
				// The copy gives lo.position a LargeObject to compare against, since it accepts
				// only that type.
				lob = this.createTempLargeObject(pattern);
				p = lo.position(lob, start - 1);
				deleteTempLargeObject(lob);
			} catch (Exception e) {
				close();
				throw new KSQLException("kingbase.unusual");
			}
		}
		close();
		p = p < 0 ? -1 : p + 1;
		return p;
	}

	public void close() {
		try {
			if (null != lo) {
				lo.close();
				lo = null;
				// Commits only when the transaction is still open and was begun by checkState.
				if (connection.getIsBegin() == true && beginBySelf == true) {
					connection.execSQL("commit;");
					beginBySelf = false;
				}
			}
		} catch (Exception e) {
			// This handles a failure in lo.close, when lo is still set, by marking its descriptor
			// -1; a failure after lo is cleared, such as in the commit, is dropped.
			if (null != lo)
				lo.setFd(-1);
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	private LargeObject createTempLargeObject(Blob source) throws SQLException {
		LargeObject lobj = null;
		LargeObjectManager lobManager = connection.getLargeObjectAPI();
		Oid oid = lobManager.create();
		LargeObject lo = lobManager.openLargeObject(oid);
		OutputStream outputStream = new BlobOutputStream(lo, connection, oid);
		byte[] temp = new byte[4096];
		try {
			// Truncated to int; this is the number of bytes the copy is limited to.
			int size = (int) source.length();
			InputStream inputStream = source.getBinaryStream();
			// Each read asks for at most the bytes still declared by source.length(), so the copy
			// stops at that length even if the stream holds more.
			int i = inputStream.read(temp, 0, Math.min(temp.length, size));
			while (i != -1 && size > 0) {
				size -= i;
				// For a 10000-byte source the loop writes 4096, 4096 and then 1808 bytes; only a
				// full buffer is written whole.
				if (i == temp.length) {
					outputStream.write(temp);
				} else {
					outputStream.write(temp, 0, i);
				}
				i = inputStream.read(temp, 0, Math.min(temp.length, size));
			}
			outputStream.flush();
			inputStream.close();
			// lobj is set only after the whole copy is flushed, so the handle returned always
			// holds the full data.
			lobj = lo;
		} catch (IOException e) {
			throw new SQLException();
		}
		return lobj;
	}

	private void deleteTempLargeObject(LargeObject lob) throws SQLException {
		try {
			// The temporary object is closed before it is deleted by its Oid.
			lob.close();
			connection.getLargeObjectAPI().delete(lob.getOID());
		} catch (Exception e) {
			throw new SQLException("delete temp large object exception");
		}
	}

	protected void checkState() throws SQLException {
		// Locking the connection keeps the check of its transaction flag and the begin together,
		// so two objects cannot both issue a begin.
		synchronized (connection)
		{
			if(connection.getIsBegin() == false)
			{
				connection.execSQL("begin;");
				beginBySelf = true;
			}

			lo = this.largeObjectManager.openLargeObject(oid);
		}
	}
}
