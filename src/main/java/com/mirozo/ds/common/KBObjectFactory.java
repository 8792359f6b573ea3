package com.mirozo.ds.common;

import com.mirozo.KingbaseDataSource;
import com.mirozo.ds.KBPoolingDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds a data source from the Reference that its getReference returned. The class name of the
 * Reference picks the kind; the hooks create the classes of the JDBC level.
 */
public abstract class KBObjectFactory implements ObjectFactory
{
    /**
     * Returns null for anything but a Reference to one of the data sources.
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
        throws Exception
    {
        if (!(obj instanceof Reference))
        {
            return null;
        }
        Reference ref = (Reference) obj;
        String className = ref.getClassName();
        if (className.equals(KingbaseDataSource.class.getName()))
        {
            return loadBaseDataSource(new KingbaseDataSource(), ref);
        }
        else if (className.endsWith("SimpleDataSource"))
        {
            return loadSimpleDataSource(ref);
        }
        else if (className.endsWith("ConnectionPool"))
        {
            return loadConnectionPool(ref);
        }
        else if (className.endsWith("PoolingDataSource"))
        {
            return loadPoolingDataSource(ref);
        }
        return null;
    }

    /**
     * A pool that is running under the same data source name is returned itself, so that every
     * lookup shares its connections; otherwise a new one gets the properties.
     */
    public Object loadPoolingDataSource(Reference ref)
    {
        String name = getProperty(ref, "dataSourceName");
        KBPoolingDataSource pds = KBPoolingDataSource.getDataSource(name);
        if (pds != null)
        {
            return pds;
        }
        pds = getNewPoolingDataSource();
        pds.setDataSourceName(name);
        loadBaseDataSource(pds, ref);
        pds.setInitialConnections(Integer.parseInt(getProperty(ref, "initialConnections")));
        pds.setMaxConnections(Integer.parseInt(getProperty(ref, "maxConnections")));
        return pds;
    }

    public abstract KBPoolingDataSource getNewPoolingDataSource();

    public abstract Object loadConnectionPool(Reference ref);

    public abstract Object loadSimpleDataSource(Reference ref);

    /**
     * Copies the properties that BaseDataSource.getReference stored into ds and returns it.
     */
    protected Object loadBaseDataSource(BaseDataSource ds, Reference ref)
    {
        ds.setServerName(getProperty(ref, "serverName"));
        ds.setPortNumber(Integer.parseInt(getProperty(ref, "portNumber")));
        ds.setDatabaseName(getProperty(ref, "databaseName"));
        ds.setUser(getProperty(ref, "user"));
        ds.setPassword(getProperty(ref, "password"));
        return ds;
    }

    /**
     * The text stored under name, or null when there is none.
     */
    protected String getProperty(Reference ref, String name)
    {
        RefAddr addr = ref.get(name);
        return addr == null ? null : (String) addr.getContent();
    }
}
