/*
 * Supplies the JDBC4 classes to the shared object factory: a new pooling data source, plus
 * connection-pool and simple data sources filled from a JNDI Reference by loadBaseDataSource.
 */
package com.mirozo.jdbc4;

import com.mirozo.ds.KBPoolingDataSource;
import com.mirozo.ds.common.KBObjectFactory;

import javax.naming.Reference;

public class Jdbc4ObjectFactory extends KBObjectFactory
{

    @Override
    public KBPoolingDataSource getNewPoolingDataSource()
    {
        return new Jdbc4PoolingDataSource();
    }

    @Override
    public Object loadConnectionPool(Reference ref)
    {
        return loadBaseDataSource(new Jdbc4ConnectionPool(), ref);
    }

    @Override
    public Object loadSimpleDataSource(Reference ref)
    {
        return loadBaseDataSource(new Jdbc4SimpleDataSource(), ref);
    }
}
