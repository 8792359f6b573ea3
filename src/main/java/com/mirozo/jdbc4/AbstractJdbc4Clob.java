package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.jdbc3.AbstractJdbc3Clob;
import com.mirozo.largeobject.ClobReader;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A JDBC 4 Clob over a large object. getCharacterStream(pos, length) reads up to length chars
 * through a ClobReader set to the connection's encoding. It reads in bulk when pos is 1, and
 * otherwise seeks and reads char by char. The Clob is closed on every path, including errors, and
 * the result comes back as an in-memory reader. free just closes it.
 */
public abstract class AbstractJdbc4Clob extends AbstractJdbc3Clob
{

	public AbstractJdbc4Clob(KBConnection connection, Oid oid) throws SQLException
	{
		super(connection, oid);
	}

	public void free() throws SQLException
	{
		close();
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException
	{
		int len = (int) length;
		// The check runs on the int-cast length, so the bound is the int value that the reads
		// below use.
		if (pos < 1 || len < 0) { throw new KSQLException("kingbase.stat.illegalpara"); }
		checkState();
		ClobReader r = new ClobReader(lo, conn.getEncoding().name(), conn, oid);
		char[] result = null;
		if (pos == 1)
		{
			// The buffer is len chars, cut to the chars read.
			result = new char[len];
			try
			{
				// read returns the number of chars read, or -1 at end of stream, which Math.max
				// turns into 0. For example, len 10 with 4 chars available gives a 4-char array.
				result = java.util.Arrays.copyOf(result, Math.max(r.read(result, 0, len), 0));
			} catch (Exception e)
			{
				close();
				throw new KSQLException("kingbase.unusual", e);
			}
		} else
		{
			{
				lo.seek((int) pos - 1);
				CharArrayWriter caw = new CharArrayWriter();
				try
				{
					// Reads at most len chars and stops at the first value not above 0. This
					// covers the -1 that signals end of stream.
					for (int i = 0; i < len; i++)
					{
						int ch = r.read();
						if (ch > 0)
							caw.write(ch);
						else
							break;
					}
					result = caw.toCharArray();
				} catch (Exception e)
				{
					// The Clob is closed before the failure is wrapped, so an error does not leave
					// it open.
					close();
					throw new KSQLException("kingbase.unusual", e);
				}
			}
		}
		
		close();
		return new CharArrayReader(result);
	}
}
