package com.mirozo.jdbc4;

import com.mirozo.ds.KBConnectionPoolDataSource;
import com.mirozo.ds.KBPoolingDataSource;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;

/**
 * A pooling data source whose pool comes from createConnectionPool as a new Jdbc4ConnectionPool on
 * each call. isWrapperFor and unwrap throw kingbase.unimplemented rather than answering.
 */
abstract public class AbstractJdbc4PoolingDataSource extends KBPoolingDataSource
{ 
	public boolean isWrapperFor(Class<?> iface) throws SQLException 
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException 
	{
		throw new KSQLException("kingbase.unimplemented");
	}

	@Override
	public KBConnectionPoolDataSource createConnectionPool() 
	{
		return new Jdbc4ConnectionPool();
	}
}
