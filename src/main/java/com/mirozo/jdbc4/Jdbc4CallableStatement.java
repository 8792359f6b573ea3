/*
 * Callable statement for the JDBC 4 layer that reuses AbstractJdbc4Statement's parameter handling.
 * It creates JDBC 4 result sets, ref-cursor result sets and parameter metadata objects.
 * Server-derived parameter metadata is fetched once and reused through the isParameterMetaDataGot
 * flag.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;

import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.Vector;

public class Jdbc4CallableStatement extends AbstractJdbc4Statement
		implements CallableStatement {

    public Jdbc4CallableStatement(Jdbc4Connection c, String sql) throws SQLException
	{
		super(c, sql);
	}
	@Override
	public BaseResultSet createResultSet(Field[] fields, Vector tuples,
			String status,
			int updateCount, long insertOID, boolean binaryCursor)
			throws SQLException {
		return new Jdbc4ResultSet(this, fields, tuples, status, updateCount, insertOID, binaryCursor);
	}
	
	@Override
    public KBRefCursorResultSet createRefCursorResultSet(String cursorName) throws SQLException
    {
    	return new Jdbc4RefCursorResultSet(this, cursorName);
    }
	
	/**
	 * Builds the metadata from pmd without the placeholder map that the PV31 variant passes.
	 */
	@Override
	public ParameterMetaData getParameterMetaDataPV2() throws SQLException {
		return new Jdbc4ParameterMetaData(pmd.parcount, pmd.parameters,this);

	}
	/**
	 * The first call needs server-side prepare and otherwise throws. After a fetch, the flag is
	 * set and later calls rebuild the metadata from the cached pmd without contacting the server.
	 */
	@Override
	public ParameterMetaData getParameterMetaDataPV31() throws SQLException {
		
		if(isParameterMetaDataGot){
			return new Jdbc4ParameterMetaData(pmd.parcount, pmd.parameters,this,pmd.mapPlaceholderToParameter);
		}else{
			if(!connection.getIsUseServerPrepare()){
			    throw new SQLException("No parameter metadata derived.");	
			}
			getParameterMetaDataFromServerPV31();			
			isParameterMetaDataGot = true;
			return new Jdbc4ParameterMetaData(pmd.parcount, pmd.parameters,this,pmd.mapPlaceholderToParameter);		    			
		}	
	}

}
