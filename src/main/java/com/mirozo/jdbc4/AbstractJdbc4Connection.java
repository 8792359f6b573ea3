/*
 * Adds JDBC 4 connection factories and queries on top of AbstractJdbc3Connection. createBlob and
 * createClob make a new large object through the large-object API (create and create_clob
 * respectively) and wrap it in Jdbc4Blob or Jdbc4Clob. createSQLXML returns a new Jdbc4SQLXML.
 * Arrays, NClobs, structs, client-info reads, isValid and wrapper methods throw
 * kingbase.unimplemented. The client-info setters accept and ignore their input.
 * isMultipleDeclaredCursors reports whether any registered statement is marked as declared.
 */
package com.mirozo.jdbc4;

import com.mirozo.jdbc3.AbstractJdbc3Connection;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.KSQLException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;

abstract public class AbstractJdbc4Connection extends AbstractJdbc3Connection
{

	protected boolean isMultipleDeclaredCursors()
	{
		// With no statement list there are no declared cursors to find.
		if (stmts == null)
		{
			return false;
		}
		
		for (int i = 0; i < stmts.size(); ++i)
		{
			// Every entry in stmts is cast to AbstractJdbc3Statement, so an entry of any other
			// type would throw ClassCastException here.
			AbstractJdbc3Statement stmt = (AbstractJdbc3Statement) stmts.elementAt(i);
			
			// The first statement flagged isDelare is enough to return true. A single flagged
			// statement gives true, and an empty list gives false.
			if (stmt.isDelare)
			{
				return true;
			}
		}
		
		return false;
	}
	
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }

    public Blob createBlob() throws SQLException {
        return new Jdbc4Blob(this, getLargeObjectAPI().create());
    }

    public Clob createClob() throws SQLException {
        return new Jdbc4Clob(this, getLargeObjectAPI().create_clob());
    }

    public NClob createNClob() throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }

    public SQLXML createSQLXML() throws SQLException {
        return new Jdbc4SQLXML();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }

    public Properties getClientInfo() throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }

    public String getClientInfo(String name) throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }

    public boolean isValid(int timeout) throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }

    /**
     * Unlike getClientInfo, which throws, both setters return without storing anything or raising
     * an error.
     */
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
    }


    public boolean isWrapperFor(Class<?> iface) throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException 
    {
		throw new KSQLException("kingbase.unimplemented");
    }
}
