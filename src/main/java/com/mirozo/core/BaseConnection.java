/*
 * Declares the connection contract that driver internals program against, merging
 * java.sql.Connection with KBConnection and adding hooks beyond the standard API. These cover
 * notifications and warnings, query cancel, direct SQL execution returning a BaseResultSet, access
 * to the protocol stream, statement creation and removal, flags for escape processing, server
 * prepare, result caching, client cursors, transaction begin and savepoints, and counters and size
 * values.
 */
package com.mirozo.core;

import com.mirozo.KBConnection;
import com.mirozo.KBNotification;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public interface BaseConnection extends KBConnection, Connection
{
    /**
     * Named values for the rollback level that getRollbackLevel reports.
     */
    public static final int ROLLBACKLEVEL_TRANSACTION = 0;
    public static final int ROLLBACKLEVEL_STATEMENT = 1;
    public void addNotification(KBNotification n);
    
    public void addWarning(String warn);
    
    public void cancelQuery() throws SQLException;

    public Statement createStatement() throws SQLException;
    
    public BaseResultSet execSQL(String s) throws SQLException;
    
    public boolean getAutoCommit() throws SQLException;
    
    public String getCursorName() throws SQLException;
    
    public Encoding getEncoding() throws SQLException;
    
    public DatabaseMetaData getMetaData() throws SQLException;
    
    public Object getObject(String name, String value) throws SQLException;
    
    public KB_Stream getKBStream();
	
    public void setAutoCommit(boolean flag) throws SQLException;
	
    public void setCursorName(String name) throws SQLException;
	
    public boolean isClosed() throws SQLException;
	
    public void setEscape(boolean escape);
	
    public boolean getEscape();
	
    public boolean getIsUseServerPrepare();
	
    public boolean getIsSaveResultSet();
    
    /**
     * setIsBegin and getIsBegin form a write/read pair for one flag, as do setHasSavepoint and
     * hasSavepoint.
     */
    public void setIsBegin(boolean isBegin);
    
    public boolean getIsBegin();
	
    public boolean getIsClientCursor();
	
    public void removeStatement(BaseStatement s);
    
    public BaseStatement createBaseStatement() throws SQLException;
    
    public int getDatabaseVersion();
	
    public int getPreparedCounter();
	
    public int getCursorCounter();
    
    public int getOidBytes();
	
    public int getXidBytes();
    
    public int getVarhdrsz();

    public void setHasSavepoint(boolean hasSavepoint);
    
    public boolean hasSavepoint();

    public int getRollbackLevel();
    
    public boolean isExtendedProtocol();
	
	public int getKBProtocolVersion();
}
