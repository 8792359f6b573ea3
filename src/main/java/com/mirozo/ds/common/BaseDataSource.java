package com.mirozo.ds.common;

import com.mirozo.Driver;
import com.mirozo.util.KSQLException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Properties and connection code shared by all data sources. Connections are opened with
 * jdbc:kingbase://serverName[:portNumber]/databaseName through a new Driver for each call, because
 * a Driver keeps the URL of its last connect.
 */
public abstract class BaseDataSource implements Referenceable
{
    private String serverName = "localhost";
    private String databaseName = "";
    /**
     * 0 leaves the port out of the URL, so the driver's default port is used.
     */
    private int portNumber = 0;
    private String user;
    private String password;
    private int loginTimeout = 0;
    private PrintWriter logWriter;

    /**
     * Opens a connection with the user and password of this data source.
     */
    public Connection getConnection() throws SQLException
    {
        return getConnection(user, password);
    }

    /**
     * Opens a connection with the given user and password; a null one is not passed on.
     */
    public Connection getConnection(String user, String password) throws SQLException
    {
        Properties info = new Properties();
        if (user != null)
        {
            info.setProperty("user", user);
        }
        if (password != null)
        {
            info.setProperty("password", password);
        }
        String url = getUrl();
        Connection con = new Driver().connect(url, info);
        if (con == null)
        {
            throw new KSQLException("kingbase.con.arg", url);
        }
        return con;
    }

    /**
     * The URL built from serverName, portNumber and databaseName.
     */
    private String getUrl()
    {
        return "jdbc:kingbase://" + serverName + (portNumber == 0 ? "" : ":" + portNumber) + "/"
            + databaseName;
    }

    /**
     * The Reference that names the class and the factory; getReference adds the properties.
     */
    protected abstract Reference createReference();

    public Reference getReference() throws NamingException
    {
        Reference ref = createReference();
        ref.add(new StringRefAddr("serverName", serverName));
        ref.add(new StringRefAddr("portNumber", Integer.toString(portNumber)));
        ref.add(new StringRefAddr("databaseName", databaseName));
        ref.add(new StringRefAddr("user", user));
        ref.add(new StringRefAddr("password", password));
        return ref;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public void setDatabaseName(String databaseName)
    {
        this.databaseName = databaseName;
    }

    public int getPortNumber()
    {
        return portNumber;
    }

    public void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * The login timeout and the log writer are only kept; connections do not use them.
     */
    public int getLoginTimeout() throws SQLException
    {
        return loginTimeout;
    }

    public void setLoginTimeout(int seconds) throws SQLException
    {
        loginTimeout = seconds;
    }

    public PrintWriter getLogWriter() throws SQLException
    {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException
    {
        logWriter = out;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
