/*
 * Reads a character large object named by an Oid, the same way as the binary version, but decodes
 * text with the connection's encoding through ClobReader and ClobWriter. When the server version
 * is above 60100, length is read through a fastpath call. Each other read opens the object with
 * checkState, which starts a transaction if none is active, and ends with close, which commits
 * only a transaction that checkState began. Positions are 1-based for callers and 0-based on the
 * object. For a string or foreign Clob search, the pattern is first written into a temporary
 * character large object, searched for with lo.position, and then deleted. StringClob wraps a
 * plain String so it can act as the source of that copy.
 */
package com.mirozo.jdbc2;

import com.mirozo.KBConnection;
import com.mirozo.fastpath.FastpathArg;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobInputStream;
import com.mirozo.largeobject.ClobReader;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class AbstractJdbc2Clob {
	protected Oid oid;
	/**
	 * Holds the open handle only between checkState and close, because close sets it back to null.
	 */
	protected CharLargeObject lo;
	protected AbstractJdbc2Connection conn;
	/**
	 * Set only when checkState issued the begin, so close commits that transaction and no
	 * transaction the caller opened.
	 */
	private boolean beginBySelf = false;
	protected LargeObjectManager largeObjectManager = null;
	public AbstractJdbc2Clob(KBConnection conn, Oid oid) throws SQLException {
		this.oid = oid;
		synchronized (conn)
		{
			// Read the largeobject API
			this.largeObjectManager = conn.getLargeObjectAPI();
		}
		this.conn = (AbstractJdbc2Connection) conn;
	}

	public long length() throws SQLException {
		long l;
		// newer servers report the length through a fastpath call
		if (conn.getDatabaseVersion() > 60100)
			return this.length_V61();
		else {
			// Older servers open the object, take its size and close it again.
			checkState();
			l = lo.size();
			close();
			return l;
		}
	}

	private int length_V61() throws SQLException {
		FastpathArg args[] = new FastpathArg[1];
		// The Oid is sent as an int or a long to match its 4- or 8-byte width; any other width
		// leaves args[0] null.
		if (oid.getOidBytes() == 4)
			args[0] = new FastpathArg(oid.getIntValue());
		else if (oid.getOidBytes() == 8)
			args[0] = new FastpathArg(oid.getLongValue());
		return largeObjectManager.getFp().getInteger("CLOB_LENGTH", args);
	}

	public InputStream getAsciiStream() throws SQLException {
		return new ClobInputStream(this.lo, this.conn ,oid);
	}

	public Reader getCharacterStream() throws SQLException {
		// The connection's encoding name tells the reader how to turn stored bytes into chars.
		return new ClobReader(this.lo, this.conn.getEncoding().name(), this.conn ,oid);
	}

	public String getSubString(long pos, int length) throws SQLException {
		if(pos<1||length<0)   	
			throw new KSQLException("kingbase.stat.illegalpara");
		// The object has to be open before the reader below is built, because the reader is built
		// on lo.
		checkState();
		String clobString = null;
		ClobReader clobReader = new ClobReader(this.lo, this.conn.getEncoding()
				.name(), this.conn ,oid);
		// From position 1 the reader fills a buffer of length chars, and the chars read become
		// the string.
		if (pos == 1) {
			char[] buf = new char[length];
			try {
				// If the reader returns -1 at end of data, the count becomes 0 and the result is
				// an empty string. Otherwise the string holds only the chars actually read, for
				// example 4 chars from a 4-char clob asked for 10.
				clobString = new String(buf, 0, Math.max(clobReader.read(buf, 0, length), 0));
			} catch (Exception e2) {
				close();
				throw new KSQLException("kingbase.unusual", e2);
			}
		} else {
			// Seeks the 0-based char offset, so pos 3 starts at offset 2.
			lo.seek((int) pos - 1);
			CharArrayWriter resultWriter = new CharArrayWriter();
			try {
				for (int i = 0; i < length; i++) {
					int c = clobReader.read();
					// The loop ends at end of stream (-1) and also at a zero char, which means it
					// never copies a NUL into the result.
					if (c <= 0)
						break;
					resultWriter.write(c);
				}
				clobString = resultWriter.toString();
			} catch (Exception e) {
				close();
				throw new KSQLException("kingbase.unusual", e);
			}
		}
		close();
		return clobString;
	}

	public long position(String searchstr, long start) throws SQLException {
		if(start<1)   	
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		long result = -1;
		// A null or empty search string returns -1, but close runs first to end any transaction
		// that checkState began.
		if (searchstr == null || searchstr.length() == 0) {
			close();
			return -1;
		}
		try {
			// The string is wrapped so createTempLargeObject can copy it like any other Clob.
			CharLargeObject searchLob = this
					.createTempLargeObject(new StringClob(searchstr));
			result = lo.position(searchLob, start - 1);
			deleteTempLargeObject(searchLob);
		} catch (Exception e) {
			close();
			throw new KSQLException("kingbase.unusual");
		}
		close();
		// A match at 0-based offset n is position n + 1; not found (-1) stays -1.
		return result < 0 ? -1 : result + 1;
	}

	public long position(Clob searchstr, long start) throws SQLException {
		if(start<1)   	
			throw new KSQLException("kingbase.stat.illegalpara");
		checkState();
		long result = -1;
		if (searchstr instanceof AbstractJdbc2Clob) {
			// The pattern is opened for the search, since its lo lives only between checkState
			// and close.
			((AbstractJdbc2Clob) searchstr).checkState();
			// The search runs while both objects are open; the pattern is closed straight after,
			// before this object is closed.
			result = lo.position(((AbstractJdbc2Clob) searchstr).lo, start - 1);
			((AbstractJdbc2Clob) searchstr).close();
		} else {
			CharLargeObject searchLob = null;
			try {
				searchLob = this.createTempLargeObject(searchstr);
				result = lo.position(searchLob, start - 1);
				deleteTempLargeObject(searchLob);
			} catch (Exception e) {
				close();
				throw new KSQLException("kingbase.unusual");
			}
		}
		close();
		return result < 0 ? -1 : result + 1;
	}

	public void close() {
		try {
			if (null != lo) {
				lo.close();
				lo = null;
				// Commits only when the transaction is still open and was begun by checkState.
				if (conn.getIsBegin() == true && beginBySelf == true) {
					conn.execSQL("commit;");
					beginBySelf = false;
				}
			}
		} catch (Exception e) {
			// This handles a failure in lo.close, when lo is still set, by marking its descriptor
			// -1; a failure after lo is cleared is dropped.
			if (null != lo)
				lo.setFd(-1);
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * An in-memory Clob over a String, used as the copy source for position(String, long); the
	 * copy reads only its length and getCharacterStream.
	 */
	private class StringClob implements Clob {
		String value = null;

		public StringClob(String value) {
			this.value = value;
		}

		public long length() throws SQLException {
			// Counts UTF-16 chars, the same unit the copy loop counts when it reads the reader.
			return value.toCharArray().length;
		}

		public String getSubString(long pos, int length) throws SQLException {
			// For "abcdef", pos 2 and length 3 give substring(1, 4), which is "bcd".
			return value.substring((int) pos - 1, (int) pos + length - 1);
		}

		public Reader getCharacterStream() throws SQLException {
			return new CharArrayReader(value.toCharArray());
		}

		public InputStream getAsciiStream() throws SQLException {
			// Encodes with the platform default charset.
			return new ByteArrayInputStream(value.getBytes());
		}

		public long position(String searchstr, long start) throws SQLException {
			throw new UnsupportedOperationException(
					"Method position() not yet implemented.");
		}

		public long position(Clob searchstr, long start) throws SQLException {
			throw new UnsupportedOperationException(
					"Method position() not yet implemented.");
		}

		public int setString(long pos, String str) throws SQLException {
			throw new UnsupportedOperationException(
					"Method setString() not yet implemented.");
		}

		public int setString(long pos, String str, int offset, int length)
				throws SQLException {
			throw new UnsupportedOperationException(
					"Method setString() not yet implemented.");
		}

		public OutputStream setAsciiStream(long pos) throws SQLException {
			throw new UnsupportedOperationException(
					"Method setAsciiStream() not yet implemented.");
		}

		public Writer setCharacterStream(long pos) throws SQLException {
			throw new UnsupportedOperationException(
					"Method setCharacterStream() not yet implemented.");
		}

		public void truncate(long len) throws SQLException {
			throw new UnsupportedOperationException(
					"Method truncate() not yet implemented.");
		}

		/**
		 * Nothing is held beyond the string, so there is nothing to release.
		 */
		public void free() throws SQLException {
		}

		public Reader getCharacterStream(long pos, long length)
				throws SQLException {
			return null;
		}

	}

	private CharLargeObject createTempLargeObject(Clob source) throws SQLException {	
		Reader reader = source.getCharacterStream();
		// The length read here caps how many chars are copied.
		long size = source.length();
		LargeObjectManager lobManager = conn.getLargeObjectAPI();
		// A character large object is created, as opposed to the binary one create makes, so the
		// two objects compared by position are of the same kind.
		Oid oid = lobManager.create_clob();
		CharLargeObject lo = lobManager.openCharLargeObject(oid);
		// The chars are encoded with the connection's encoding, the same one the reader uses, so
		// the stored pattern matches how this object's text is stored.
		ClobWriter writer = new ClobWriter(lo, conn.getEncoding().name(),
				conn ,oid);
		try {
			int i = reader.read();
			int index = 0;
			// Copies one char at a time, stopping at end of stream or after source.length() chars,
			// whichever comes first.
			while (i > -1 && index < size) {
				writer.write(i);
				i = reader.read();
				index++;
			}
			// The flush makes sure all written chars reach the object before position searches
			// with it.
			writer.flush();
			reader.close();
		} catch (IOException e) {
			throw new SQLException();
		}
		// The object is returned still open; the caller must pass it to deleteTempLargeObject so
		// it is closed and removed.
		return lo;
	}

	private void deleteTempLargeObject(CharLargeObject lob) throws SQLException {
		try {
			lob.close();
			// The object is closed first and then deleted through the manager by its Oid.
			conn.getLargeObjectAPI().delete(lob.getOID());
		} catch (Exception e) {
			throw new SQLException("delete temp large object exception");
		}
	}

	protected void checkState() throws SQLException {
		// Locking the connection keeps the check of its transaction flag and the begin together.
		synchronized (conn) {
			if (conn.getIsBegin() == false) {
				conn.execSQL("begin;");
				beginBySelf = true;
			}

			lo = this.largeObjectManager.openCharLargeObject(oid);
		}
	}
}
