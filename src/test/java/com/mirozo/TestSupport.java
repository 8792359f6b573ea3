package com.mirozo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import standin.BackendStandIn;

/**
 * Gives the tests their URL and connections: one stand-in server per JVM, started in-process on a
 * free port, relaying to PostgreSQL at 127.0.0.1:5432.
 */
public class TestSupport
{
    private static int port;

    /** "jdbc:kingbase://localhost:&lt;port&gt;/test"; starts the stand-in on first use. */
    public static synchronized String url()
    {
        if(port == 0)
            port = startStandIn();
        return "jdbc:kingbase://localhost:" + port + "/test";
    }

    public static String url(String options)
    {
        return url() + "?" + options;
    }

    public static Connection connect() throws SQLException
    {
        return open(url());
    }

    public static Connection connect(String options) throws SQLException
    {
        return open(url(options));
    }

    /**
     * Starts another in-process stand-in with these command-line options on a free port.
     *
     * @return the port it listens on
     */
    public static int startStandIn(String... args)
    {
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "--port";
        all[args.length + 1] = "0";
        try
        {
            return BackendStandIn.start(all);
        }
        catch(Exception e)
        {
            throw new IllegalStateException("cannot start the stand-in", e);
        }
    }

    private static Connection open(String url) throws SQLException
    {
        try
        {
            Class.forName("com.mirozo.Driver");
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        return DriverManager.getConnection(url, "postgres", "");
    }
}
