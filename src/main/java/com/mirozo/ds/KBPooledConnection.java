package com.mirozo.ds;

import com.mirozo.util.KSQLException;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Holds one physical connection and gives out logical handles to it, one at a time. Closing a
 * handle leaves the physical connection open and tells the listeners connectionClosed; an error
 * that leaves the physical connection unusable, met by the handle or by a statement it created,
 * tells them connectionErrorOccurred.
 */
public abstract class KBPooledConnection implements PooledConnection
{
    private Vector listeners = new Vector();
    private Connection con;
    private ConnectionHandler last;
    private boolean autoCommit;
    private boolean isXA;

    /**
     * autoCommit is set on the physical connection each time a handle is given out, unless isXA.
     */
    public KBPooledConnection(Connection con, boolean autoCommit, boolean isXA)
    {
        this.con = con;
        this.autoCommit = autoCommit;
        this.isXA = isXA;
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Closes the open handle, if any, without an event, then the physical connection, which
     * ends a transaction the handle left open.
     */
    public void close() throws SQLException
    {
        if (last != null)
        {
            last.con = null;
            last = null;
        }
        if (con != null)
        {
            try
            {
                con.close();
            }
            finally
            {
                con = null;
            }
        }
    }

    /**
     * Gives out a new handle; a handle given out before is closed first, without an event, and
     * its open transaction rolled back. A failure there is reported as connectionErrorOccurred.
     */
    public Connection getConnection() throws SQLException
    {
        if (con == null)
        {
            throw new KSQLException("kingbase.con.closed");
        }
        try
        {
            if (last != null)
            {
                last.close();
            }
            if (!isXA)
            {
                con.setAutoCommit(autoCommit);
            }
        }
        catch (SQLException e)
        {
            fireConnectionError(e);
            throw e;
        }
        last = new ConnectionHandler(con);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                   new Class[] { Connection.class }, last);
    }

    void fireConnectionClosed()
    {
        ConnectionEvent evt = new ConnectionEvent(this);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++)
        {
            ((ConnectionEventListener) ls[i]).connectionClosed(evt);
        }
    }

    void fireConnectionError(SQLException e)
    {
        ConnectionEvent evt = new ConnectionEvent(this, e);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++)
        {
            ((ConnectionEventListener) ls[i]).connectionErrorOccurred(evt);
        }
    }

    /**
     * The handle: passes every call to the physical connection until it is closed.
     */
    private class ConnectionHandler implements InvocationHandler
    {
        private Connection con;

        ConnectionHandler(Connection con)
        {
            this.con = con;
        }

        /**
         * Closes this handle without an event, rolling back a transaction it left open.
         */
        void close() throws SQLException
        {
            if (con == null)
            {
                return;
            }
            Connection c = con;
            con = null;
            if (last == this)
            {
                last = null;
            }
            if (!isXA)
            {
                c.rollback();
            }
            c.clearWarnings();
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (name.equals("equals"))
            {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (name.equals("hashCode"))
            {
                return new Integer(System.identityHashCode(proxy));
            }
            if (name.equals("isClosed"))
            {
                return Boolean.valueOf(con == null);
            }
            if (name.equals("close"))
            {
                if (con != null)
                {
                    try
                    {
                        close();
                    }
                    finally
                    {
                        fireConnectionClosed();
                    }
                }
                return null;
            }
            if (con == null)
            {
                throw new KSQLException("kingbase.con.closed");
            }
            Object result = call(con, method, args);
            if (result instanceof Statement)
            {
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { method.getReturnType() },
                                              new StatementHandler(proxy, result));
            }
            return result;
        }
    }

    /**
     * Calls the method on the physical connection or on one of its statements.
     */
    Object call(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getTargetException();
            // An I/O failure leaves the physical connection out of step with the server.
            if (t instanceof SQLException && t.getCause() instanceof IOException)
            {
                fireConnectionError((SQLException) t);
            }
            throw t;
        }
    }

    /**
     * A statement created through a handle: getConnection answers the handle.
     */
    private class StatementHandler implements InvocationHandler
    {
        private Object handle;
        private Object st;

        StatementHandler(Object handle, Object st)
        {
            this.handle = handle;
            this.st = st;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (name.equals("equals"))
            {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (name.equals("getConnection"))
            {
                return handle;
            }
            return call(st, method, args);
        }
    }
}
