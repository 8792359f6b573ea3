/*
 * Binds JDBC 4 parameter values for statements, mainly streams, readers, XML and large objects.
 * When the target parameter's slot is typed CLOB or BLOB, and always in setBlob and setClob, the
 * input is copied into a new server large object inside a transaction. The parameter is then bound
 * to that object's Oid, which is also stored in UpdatedOrInsertedLargeObjOID. Otherwise the stream
 * is read fully into memory and bound as a string, byte array or char array. Name-based overloads
 * resolve through nameToIndex and delegate to the index versions. The N-type, RowId, pooling and
 * wrapper methods all throw an unimplemented KSQLException.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.largeobject.BlobOutputStream;
import com.mirozo.largeobject.CharLargeObject;
import com.mirozo.largeobject.ClobOutputStream;
import com.mirozo.largeobject.ClobWriter;
import com.mirozo.largeobject.LargeObject;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;

public abstract class AbstractJdbc4Statement extends AbstractJdbc3Statement
{

	/**
	 * SQLXML values are routed to setSQLXML so they get its choice between binary and character
	 * serialization. All other values, null included, go to the superclass binding.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException
    {
        if (x instanceof SQLXML)
        {
            setSQLXML(parameterIndex, (Jdbc4SQLXML) x);
        }
        else
        {
        	super.setObject(parameterIndex, x);
        }
    }
    
    
    public AbstractJdbc4Statement(AbstractJdbc4Connection connection)
    {
        super(connection);
    }

	public AbstractJdbc4Statement(AbstractJdbc4Connection connection, String sql) throws SQLException
    {
        super(connection, sql);
    }	
	

	/**
	 * A null stream makes the parameter SQL NULL typed OTHER. When the parameter slot already
	 * carries CLOB or BLOB as its SQL type, the bytes go into a new character large object.
	 * Otherwise the whole stream is decoded as ASCII and bound as text.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		if(x==null){
			setNull(parameterIndex, Types.OTHER);
			return;
		}
		// parameters is indexed from zero, so the 1-based parameterIndex maps to slot
		// parameterIndex-1. A null array or an empty slot falls through to the in-memory branch.
		if( (parameters != null) && 
			(parameters[parameterIndex-1] != null) &&
			(parameters[parameterIndex-1].parSQLType == Types.CLOB || parameters[parameterIndex-1].parSQLType == Types.BLOB) )
		{
			// Large object writes need a transaction: a begin is sent here when none is open, and
			// in autocommit mode "end;" below closes it.
			if(!connection.getIsBegin()){
				connection.execSQL("begin");
			}
			try{
				LargeObjectManager lobj = connection.getLargeObjectAPI();
				Oid oid = lobj.create_clob();
				CharLargeObject obj = lobj.openCharLargeObject(oid);
				OutputStream os = new ClobOutputStream(obj, connection, oid);
				// Copies in 8192-byte chunks until read returns -1.
				byte[] buff = new byte[8192];
				int len = -1;
				while( (len = x.read(buff)) != -1){
					os.write(buff, 0, len);
				}
				os.flush();
				os.close();
				os = null;
				setOid(parameterIndex, oid);
				// Each large-object path in this class overwrites this field with the Oid it just
				// created.
				UpdatedOrInsertedLargeObjOID = oid;
				if( connection.getAutoCommit()){
					connection.execSQL("end;");
				}
			}
			catch(Exception e)
			{
				// The open transaction is rolled back, the one begun above included. The cause is
				// rethrown as SQLException carrying its message only.
				if(connection.getIsBegin()){
					connection.execSQL("rollback;");
				}
				throw new SQLException(e.getMessage());
			}
		}
		else
		{
			try
			{
				// Reads the stream to its end. An empty stream binds an empty string.
				setString(parameterIndex, new String(readBytes(x, Integer.MAX_VALUE), "ASCII"),"text");
				
			}
			catch (UnsupportedEncodingException e1)
			{
			    throw new KSQLException("kingbase.unusual");
			}
			catch (IOException e)
			{
				throw new KSQLException("kingbase.unusual");
			}
		}
	}

	/**
	 * length is narrowed to int and passed to the int-length overload.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		setAsciiStream(parameterIndex, x, (int)length);
	}

	/**
	 * Branches the same way as setAsciiStream. A CLOB or BLOB slot receives a binary large object
	 * made by create(), and any other slot gets the stream's bytes as a byte array via setObject.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		if(x==null){
			setNull(parameterIndex, Types.OTHER);
			return;
		}
		if( (parameters != null) && 
			(parameters[parameterIndex-1] != null) &&
			(parameters[parameterIndex-1].parSQLType == Types.CLOB || parameters[parameterIndex-1].parSQLType == Types.BLOB) )
		{
			if (!connection.getIsBegin())
			{
				connection.execSQL("begin");
			}
			// The object is created and opened before the try, so a failure here propagates
			// without the rollback below.
			LargeObjectManager lobj = connection.getLargeObjectAPI();
			Oid oid = lobj.create();
			LargeObject obj = lobj.openLargeObject(oid);
			try
			{
				OutputStream os = new BlobOutputStream(obj, connection, oid);
				int length = -1;
				byte[] b = new byte[8192];
				while ((length = x.read(b)) != -1) {
					os.write(b, 0, length);
				}
				os.flush();
				os.close(); 
				os = null;
				// Commits only in autocommit mode. With autocommit off, the open transaction stays
				// open for the caller, whether it was begun here or earlier.
				if (connection.getAutoCommit() && connection.getIsBegin()) {
					connection.execSQL("commit");
				}
				setOid(parameterIndex, oid);
				UpdatedOrInsertedLargeObjOID = oid;
			}
			catch (IOException e)
			{
				// Only an IOException reaches this handler, and the rollback happens only under
				// autocommit.
				if (connection.getAutoCommit() && connection.getIsBegin()) 
				{
					connection.execSQL("rollback");
				}
				throw new KSQLException("kingbase.unusual");
			}
		}
		else
		{
			try
			{
				// Each read reallocates result as the old contents plus the new chunk: reads of
				// 1024 and then 300 bytes give a 1324-byte array. An empty stream leaves result
				// null, and setObject receives that null.
				byte[] result = null;
				int length = -1;
				byte[] b = new byte[1024];
				while ((length = x.read(b, 0, b.length)) != -1)
				{
					byte[] backup = null;
					if(result != null)
					{
						backup = new byte[result.length];
						System.arraycopy(result, 0, backup, 0, result.length);
					}
					result = new byte[(backup == null ? 0 : backup.length) + length];
					if(backup != null)
					{
						System.arraycopy(backup, 0, result, 0, backup.length);
					}
					System.arraycopy(b, 0, result, result.length - length, length);
				}
				// A byte[] is not SQLXML, so the override above passes it on to super.setObject.
				setObject(parameterIndex, result);
			}
			catch (IOException e)
			{
				throw new KSQLException("kingbase.unusual");
			}
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		setBinaryStream(parameterIndex, x, (int)length);
	}

	/**
	 * Always writes a binary large object, whatever the parameter's declared type, and closes the
	 * caller's stream after copying. inputStream is read unconditionally, so it must not be null.
	 */
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		if (!connection.getIsBegin()) 
		{
			connection.execSQL("begin;");
		}
		LargeObjectManager lobj = connection.getLargeObjectAPI();
		Oid oid = lobj.create();
		LargeObject obj = lobj.openLargeObject(oid);
		try {
			OutputStream os = new BlobOutputStream(obj, connection, oid);
			int length = -1;
			byte[] b = new byte[8192];
			while ((length = inputStream.read(b)) != -1) {
				os.write(b, 0, length);
			}
			os.flush();
			os.close();
			inputStream.close();
			if (connection.getAutoCommit() && connection.getIsBegin()) {
				connection.execSQL("commit;");
			}
		} catch (IOException e) {
			if (connection.getAutoCommit() && connection.getIsBegin()) {
				connection.execSQL("rollback;");
			}
			throw new KSQLException("kingbase.unusual");
		}
		// Binding happens only after a successful copy, because the IOException path throws first.
		setOid(parameterIndex, oid);
		UpdatedOrInsertedLargeObjOID = oid;
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		if (!connection.getIsBegin()) {
			connection.execSQL("begin;");
		}
		LargeObjectManager lobj = connection.getLargeObjectAPI();
		Oid oid = lobj.create();
		LargeObject obj = lobj.openLargeObject(oid);
		try {
			OutputStream os = new BlobOutputStream(obj, connection, oid);
			int alllength = 0, everylength = -1;
			
			byte[] b = new byte[8192];
			// Caps the bytes written at length. With length 10000 and full 8192-byte reads, the
			// first pass has templength 10000 and writes 8192. The second pass has templength
			// 1808, writes only those bytes and breaks, for 10000 in total. If length is 0, one
			// read still happens, but nothing is written.
			while ((everylength = inputStream.read(b)) != -1 && alllength < length) {
				
				int templength = (int)length - alllength;
				
				
				if(templength <= everylength){
					os.write(b, 0, templength);
					break;
				}
				os.write(b, 0, everylength);
				alllength += everylength;
				
			}
			os.flush();
			os.close();
			inputStream.close();
			if (connection.getAutoCommit() && connection.getIsBegin()) {
				connection.execSQL("commit;");
			}
		} catch (IOException e) {
			if (connection.getAutoCommit() && connection.getIsBegin()) {
				connection.execSQL("rollback;");
			}
			throw new KSQLException("kingbase.unusual");
		}
		setOid(parameterIndex, oid);
		UpdatedOrInsertedLargeObjOID = oid;
	}

	/**
	 * Mirrors setAsciiStream for characters. A CLOB or BLOB slot gets a character large object
	 * written through ClobWriter, and any other slot gets the reader's full contents as a char[]
	 * via setObject.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		if(reader==null){
			setNull(parameterIndex, Types.OTHER);
			return;
		}
		
		if( (parameters != null) && 
			(parameters[parameterIndex-1] != null) &&
			(parameters[parameterIndex-1].parSQLType == Types.CLOB || parameters[parameterIndex-1].parSQLType == Types.BLOB) )
		{
			if(!connection.getIsBegin()){
				connection.execSQL("begin");
			}
			LargeObjectManager lobj = connection.getLargeObjectAPI();
			Oid oid = lobj.create_clob();
			CharLargeObject obj = lobj.openCharLargeObject(oid);
			try{
				// The connection's encoding name is passed to ClobWriter along with the object and
				// its Oid.
				ClobWriter writer = new ClobWriter(obj, connection.getEncoding().name(),connection,oid);	
				int len = 0;
				char[] buff = new char[8192];
				while(( len = reader.read(buff)) != -1){
					writer.write(buff, 0, len);
				}
				writer.flush();
				writer.close();
				writer=null;
				UpdatedOrInsertedLargeObjOID = oid;
				setOid(parameterIndex, oid);
				// Here the Oid is bound before the commit, so a failing commit is caught below and
				// rethrown.
				if( connection.getAutoCommit() && connection.getIsBegin()){
					connection.execSQL("commit;");
				}
			}
			catch(Exception e){
				// Any Exception, not just IOException, is caught. It is rolled back only under
				// autocommit and rethrown as an SQLException carrying only its message.
				if( connection.getAutoCommit() && connection.getIsBegin() ){
					connection.execSQL("rollback;");
				}
				throw new SQLException(e.getMessage());
			}
		}
		else
		{
			try
			{
				// Grows the char array one chunk at a time, as in setBinaryStream; an empty reader
				// leaves result null.
				char[] result = null;
				int length = -1;
				char[] b = new char[1024];
				while ((length = reader.read(b, 0, b.length)) != -1)
				{
					char[] backup = null;
					if(result != null)
					{
						backup = new char[result.length];
						System.arraycopy(result, 0, backup, 0, result.length);
					}
					result = new char[(backup == null ? 0 : backup.length) + length];
					if(backup != null)
					{
						System.arraycopy(backup, 0, result, 0, backup.length);
					}
					System.arraycopy(b, 0, result, result.length - length, length);
				}
				setObject(parameterIndex, result);
			}
			catch (IOException e)
			{
            	throw new KSQLException("kingbase.unusual");
			}
		}
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException {
		setCharacterStream(parameterIndex, reader, (int)length);
	}

	/**
	 * Works only when getDatabaseVersion() returns at least 40100, and otherwise throws
	 * Driver.notImplemented(). It copies in 4096-char chunks and closes the caller's reader
	 * afterwards.
	 */
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		if (connection.getDatabaseVersion() >= 40100) {
			
			if(!connection.getIsBegin()){
				connection.execSQL("begin");
			}
			LargeObjectManager lobj = connection.getLargeObjectAPI();
			Oid oid = lobj.create_clob();
			CharLargeObject obj = lobj.openCharLargeObject(oid);
			try{
				ClobWriter writer = new ClobWriter(obj, connection.getEncoding().name(),connection,oid);
				int len = -1;
				char[] buff = new char[4096];
				while( (len = reader.read(buff)) != -1){
					writer.write(buff, 0, len);
				}
				writer.flush();
				writer.close();
				reader.close();
				writer = null;
				if( connection.getAutoCommit() && connection.getIsBegin() ){
					connection.execSQL("commit;");
				}
			}
			catch(IOException e){
				if( connection.getAutoCommit() && connection.getIsBegin() ){
					connection.execSQL("rollback;");
				}
			    throw new KSQLException("kingbase.unusual");
			}

			setOid(parameterIndex, oid);
			UpdatedOrInsertedLargeObjOID = oid;
		}
		else {
			throw Driver.notImplemented();
		}
	}

	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		if (connection.getDatabaseVersion() >= 40100){
			if(!connection.getIsBegin()){
				connection.execSQL("begin");
			}
			LargeObjectManager lobj = connection.getLargeObjectAPI();
			Oid oid = lobj.create_clob();
			CharLargeObject obj = lobj.openCharLargeObject(oid);
			try{
				ClobWriter writer = new ClobWriter(obj, connection.getEncoding().name(),connection,oid);
				int alllength = 0, everylength = -1;
				char[] buff = new char[8192];
				// Uses the same cap as setBlob with a length, counted in chars: with length 5000
				// and one 8192-char read, templength 5000 is written and the loop breaks.
				while( (everylength = reader.read(buff)) != -1 && alllength < length){
					int templength = (int)length - alllength;
					if(templength <= everylength){
						writer.write(buff, 0, templength);
						break;
					}
					writer.write(buff, 0, everylength);
					alllength += everylength;
				}
				writer.flush();
				writer.close();
				reader.close();
				writer = null;
				if( connection.getAutoCommit() && connection.getIsBegin()){
					connection.execSQL("commit;");
				}
			}catch(IOException e){
				if( connection.getAutoCommit() && connection.getIsBegin()){
					connection.execSQL("rollback;");
				}
			    throw new KSQLException("kingbase.unusual");
			}
			setOid(parameterIndex, oid);
			UpdatedOrInsertedLargeObjOID = oid;
		}
		else
			throw Driver.notImplemented();
	}

	public void setNCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	/**
	 * A null value binds SQL NULL typed SQLXML. A non-null value must be a Jdbc4SQLXML, or the
	 * cast throws ClassCastException. When none of its string, writer or DOM result is set, the
	 * binary serialization is bound, and otherwise the character serialization is bound.
	 */
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException 
	{
		if(xmlObject==null) 
		{
			setNull(parameterIndex, Types.SQLXML);
			return;
		}
		else 
		{
			Jdbc4SQLXML kxml = (Jdbc4SQLXML)xmlObject;
			if( kxml.getString()==null && kxml.getStringWriter()==null && kxml.getDomResult()==null 
	           )		
			{              
				setBinaryStream(parameterIndex, kxml.serializeAsBinaryStream() );
			} 
			else
				setCharacterStream(parameterIndex, kxml.serializeAsCharacterStream() );
		}

	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the isClosed field inherited from the superclass.
		return isClosed;
	}

	@Override
	public boolean isPoolable() throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	@Override
	public boolean isWrapperFor(Class iface) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	@Override
	public Object unwrap(Class iface) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}

	//<-------------------------------For Jdbc4CallableStatement------------------------------------->
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		// checkIndex's return value replaces parameterIndex before the output value is read from
		// result.
		parameterIndex = checkIndex(parameterIndex);
		return result.getCharacterStream(parameterIndex);
	}

	
	/**
	 * Names resolve through nameToIndex, then use the index overload.
	 */
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(nameToIndex(parameterName));
	}


	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public NClob getNClob(int parameterIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public NClob getNClob(String parameterName) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public String getNString(int parameterIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public String getNString(String parameterName) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	

	public RowId getRowId(int parameterIndex) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public RowId getRowId(String parameterName) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		// Uses the same checkIndex-then-result lookup as getCharacterStream.
		parameterIndex = checkIndex(parameterIndex);
		return result.getSQLXML(parameterIndex);
	}


	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return getSQLXML(nameToIndex(parameterName));
	}	
	
	

	
	public void setAsciiStream(String parameterName, InputStream x)
			throws SQLException {
		setAsciiStream(nameToIndex(parameterName), x);
	}



	/**
	 * These name overloads narrow long lengths to int before delegating.
	 */
	public void setAsciiStream(String parameterName, InputStream x, long length)
			throws SQLException {
		setAsciiStream(nameToIndex(parameterName), x, (int)length);
	}



	public void setBinaryStream(String parameterName, InputStream x)
			throws SQLException {
		setBinaryStream(nameToIndex(parameterName), x);
	}


	public void setBinaryStream(String parameterName, InputStream x, long length)
			throws SQLException {
		setBinaryStream(nameToIndex(parameterName), x, (int)length);
	}


	public void setBlob(String parameterName, Blob x) throws SQLException {
		setBlob(nameToIndex(parameterName), x);
	}


	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
		setBlob(nameToIndex(parameterName), inputStream);
	}


	/**
	 * Unlike the other name overloads, this one passes length on as a long, so it reaches setBlob
	 * with a long length.
	 */
	public void setBlob(String parameterName, InputStream inputStream, long length)
			throws SQLException {
		setBlob(nameToIndex(parameterName), inputStream, length);
	}


	public void setCharacterStream(String parameterName, Reader reader)
			throws SQLException {
		setCharacterStream(nameToIndex(parameterName), reader);
	}


	public void setCharacterStream(String parameterName, Reader reader, long length)
			throws SQLException {
		setCharacterStream(nameToIndex(parameterName), reader, (int)length);
	}


	public void setClob(String parameterName, Clob x) throws SQLException {
		setClob(nameToIndex(parameterName), x);
	}


	public void setClob(String parameterName, Reader reader) throws SQLException {
		setClob(nameToIndex(parameterName), reader);
	}


	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
		setClob(nameToIndex(parameterName), reader, (int)length);
	}


	public void setNCharacterStream(String parameterName, Reader value)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public void setNCharacterStream(String parameterName, Reader value, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public void setNClob(String parameterName, NClob value) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public void setNClob(String parameterName, Reader reader) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public void setNString(String parameterName, String value) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw new KSQLException("kingbase.unimplemented");
	}


	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
		setSQLXML(nameToIndex(parameterName), xmlObject);
	}
	
	/**
	 * When the slot's parKDBType equals 142, the Clob's character stream is bound through
	 * setCharacterStream. Other types go to the superclass. getParameter() must hold a slot at
	 * parameterIndex-1.
	 */
	@Override
	public synchronized void setClob(int parameterIndex, Clob x) throws SQLException
	{
		if (getParameter()[parameterIndex - 1].parKDBType == 142)
		{
			setCharacterStream(parameterIndex, x.getCharacterStream());
		} 
		else 
		{
			super.setClob(parameterIndex, x);
		}
	}
	
}
