package com.mirozo;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.Oid;

import java.sql.SQLException;

/**
 * The driver's own connection API beyond java.sql.Connection: large objects, the fast path,
 * notifications and type lookups. A connection from this driver can be cast to it.
 */
public interface KBConnection
{
    /**
     * @return the large object API of this connection
     */
    public LargeObjectManager getLargeObjectAPI() throws SQLException;

    /**
     * @return the fast path (server function call) API of this connection
     */
    public Fastpath getFastpathAPI() throws SQLException;

    /**
     * Returns the notifications received since the last call and forgets them.
     * 
     * @return the notifications, or null when there are none
     */
    public KBNotification[] getNotifications();

    /**
     * Registers a KBobject subclass for a server type name, used by getObject.
     * 
     * @param type the server type name
     * @param className the name of a class extending com.mirozo.util.KBobject
     */
    public void addDataType(String type, String className);

    /**
     * @return the server type name for a type oid
     */
    public String getPGType(Oid oid) throws SQLException;

    /**
     * @return the java.sql.Types value for a type oid
     */
    public int getSQLType(Oid oid) throws SQLException;
}
