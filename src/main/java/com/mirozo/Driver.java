/*
 * Registers a JDBC driver that turns a URL plus caller properties into a connection. parseURL
 * splits the URL at the first '?', reads host, port and database from the part before it and a
 * fixed set of key=value options from the part after, and layers them over the caller's Properties
 * as defaults. connect stores that result in the shared props field, reads host, port and database
 * back through the accessor methods under a lock, then hands everything to a Jdbc4Connection
 * created by reflection. Static helpers write debug output to an optional PrintWriter and move an
 * open stream onto TLS.
 */
package com.mirozo;

import com.mirozo.core.KB_Stream_Tcpip;
import com.mirozo.jdbc4.Jdbc4Connection;
import com.mirozo.util.KSQLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Driver implements java.sql.Driver
{
    /**
     * Debug output is written only while this is true and logStream is non-null; connect and the
     * debug helpers both check it.
     */
    public static boolean isDebug = false;
    public static PrintWriter logStream = null;	
    /**
     * Port used by port() when neither the URL nor the caller's properties give KBPORT.
     */
    private static String defaultPort = "54321";
    private static final String fileEncoding = System.getProperty("file.encoding");

    static 
    {
        try 
        {
            // Runs once when the class loads, so loading the class is enough for DriverManager to
            // offer this driver; a registration failure is only printed.
            DriverManager.registerDriver(new Driver());
        } 
        catch (SQLException e) 
        {
            e.printStackTrace();
        }
        // parseURL checks URL tokens against these; only the second entry can satisfy the check on
        // the third token.
        protocols = new String[] { "jdbc", "kingbase" };
    }

    /**
     * Last parse result stored by connect; host(), port(), database() and property() read it, so
     * on a shared driver they reflect whichever connect ran last.
     */
    private Properties props;
    private static String protocols[];

    public java.sql.Connection connect(String url, Properties info) throws SQLException
    {
        Properties props = parseURL(url, info);
        // A null parse means the URL is not in this driver's form; returning null instead of
        // throwing lets DriverManager try other drivers.
        if(props == null)
        {
            if(isDebug)
                debug("Error in url" + url);	
            return null;
        }        
        try
        {
            if(isDebug)
                debug("connect " + url);
    	    Jdbc4Connection kingbase = (Jdbc4Connection)Class.
                    forName("com.mirozo.jdbc4.Jdbc4Connection").newInstance();
            String host, database;
            int port;
            // host(), port() and database() read the field, which another thread's connect may
            // set at any time.
            synchronized(this)
            {
                this.props = props;
                host = host();
                // port() uses Integer.parseInt, so a non-numeric KBPORT given only through info
                // throws NumberFormatException here, which the last catch wraps.
                port = port();
                database = database();
            }
            kingbase.openConnection(host, port, props, database, url, this);
            return kingbase;
        }
        catch(java.lang.ClassNotFoundException e)
        {
            if(isDebug)				
                debug("error", e);
            throw new KSQLException("kingbase.jvm.version", e);	
        }
        catch(KSQLException e)
        {
            // Already a driver exception, so it passes through unwrapped instead of reaching the
            // Exception branch.
            throw e;
        }
        catch(Exception e)
        {
            if(isDebug)
                debug("error", e);
            throw new KSQLException("kingbase.unusual", e);	
        }
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        // An unknown query-string key makes parseURL throw, so this can throw instead of returning
        // false.
        if(parseURL(url, null) == null)
            return false;
        return true;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws java.sql.SQLException
    {
        // Parsing runs only for its checks; no property descriptions are returned.
        parseURL(url, info);
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 6;
    }

    public int getMinorVersion()
    {
        return 1;
    }

    public static String getVersion()
    {
        return "Version V6.1.3.0034";
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    Properties parseURL(String url, Properties defaults)
        throws java.sql.SQLException
    {
        // URL values go into a new table that falls back to the caller's properties, so URL
        // settings win over info and info itself is not written to.
        Properties urlProps = new Properties(defaults);

        if(url == null || url.trim().equals(""))
            return null;

        int state = -1;

        String urlServer = url;
        String urlArgs = "";
        // Everything after the first '?' is the option list, e.g. '//h/db?user=a' leaves urlArgs
        // as 'user=a'.
        int qPos = url.indexOf('?');
        if(qPos != -1)
        {
            urlServer = url.substring(0, qPos);
            urlArgs = url.substring(qPos + 1);
        }


        boolean badUrl = false;
        String ipv6_HostName = null;
        //add for support IPV6 Address
        int firstSquare = urlServer.indexOf("[");
        int secondSquare = urlServer.indexOf("]");
        // Bracketed IPv6 literals contain colons that would break the ':' tokenizing, so the
        // bracketed span is replaced by a placeholder word and the real address goes into KBHOST
        // after the loop; '//[::1]:8080/d' is tokenized as '//ipv6host:8080/d'.
        if(firstSquare != -1 && (secondSquare > firstSquare))
        {
            ipv6_HostName = urlServer.substring(firstSquare+1, secondSquare);
            urlServer = urlServer.substring(0, firstSquare) + "ipv6host" + urlServer.substring(secondSquare +1);
        }

        StringTokenizer st = new StringTokenizer(urlServer, ":/", true);
        int count = 0;
        do
        {
            if(!st.hasMoreTokens())
                break;
            String token = st.nextToken();
            // Positions 0 to 3: a ':' at position 1 or 3 is skipped, any other token at an odd
            // position marks the URL bad, and the token at position 2 must match the second
            // protocol entry.
            if(count <= 3 && (count % 2 != 1 || !token.equals(":")))
            {
                if(count % 2 != 0)
                {
                    badUrl = true;
                    break;
                }
                boolean protOk = count == 0;
                for(int i = 0; i < protocols.length; i++)
                {
                    if(token.equals(protocols[i]))
                    {
                        // A match at position 2 also records an empty Protocol property, which a
                        // 'Protocol=' option later in the same URL overwrites.
                        if(count == 2 && (i > 0))
                        {
                            urlProps.setProperty("Protocol", "");
                            protOk = true;
                        }
                    }
                }

                if(!protOk)
                {
                    badUrl = true;
                    break;
                }
            }
            else if(count > 3)
            {
                // From position 4, state tracks the form: 0 after one '/', 1 after '//', 2 after
                // the port colon, -1 when a database name may follow, -2 once one is stored.
                if(count == 4 && token.equals("/"))
                {
                    state = 0;
                }
                else if(count == 4)
                {
                    try
                    {
                        urlProps.put("KBDBNAME", URLDecoder.decode(token, fileEncoding));
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        throw new KSQLException("kingbase.con.arg", "KBDBNAME");
                    }
                    state = -2;
                }
                else
                if(count == 5 && state == 0 && token.equals("/"))
                {
                    state = 1;
                }
                else if(count == 5 && state == 0)
                {
                    badUrl = true;
                    break;
                }
                else if(count == 6 && state == 1)
                {
                    try
                    {
                        urlProps.put("KBHOST", URLDecoder.decode(token, fileEncoding));
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        throw new KSQLException("kingbase.con.arg", "KBHOST");
                    }
                }
                else if(count == 7 && token.equals(":"))
                {
                    state = 2;
                }
                else if(count == 8 && state == 2)
                {
                    // Integer.decode also accepts hex, so '0x1F90' is stored as '8080'; a
                    // non-number or any exception in this block marks the URL bad.
                    Integer p = null;
                    try
                    {
                        p = Integer.decode(token);
                        try
                        {
                            urlProps.put("KBPORT", URLDecoder.decode(p.toString(), fileEncoding));
                        }
                        catch(UnsupportedEncodingException ee)
                        {
                            throw new KSQLException("kingbase.con.arg", "KBPORT");
                        }	
                    }
                    catch(Exception e)
                    {
                        badUrl = true;
                        break;
                    }	
                }
                else
                if((count == 7 || count == 9) && (state == 1 || state == 2) && token.equals("/"))
                {
                    state = -1;
                }
                else if(state == -1)
                {
                    try
                    {
                        urlProps.put("KBDBNAME", URLDecoder.decode(token, fileEncoding));
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        throw new KSQLException("kingbase.con.arg", "KBHOST");
                    }
                    state = -2;
                }
            }
            count++;
        } while(true);
        // Fewer than two tokens, such as a bare 'jdbc', or any rejection above means the URL is
        // not this driver's.
        if(count <= 1 || badUrl)
            return null;

        //ipv6_HostName
        if(ipv6_HostName != null)
        {
        	try
        	{
			    urlProps.put("KBHOST", new String(ipv6_HostName.getBytes(), fileEncoding));
        	}
        	catch(UnsupportedEncodingException eencode)
        	{
        		throw new KSQLException("kingbase.con.arg", "KBHOST");
        	}
        }

        // Options are separated by '&'; 'user=a&ssl' stores user as 'a' and ssl as an empty
        // string, URL-decoding each value.
        st = new StringTokenizer(urlArgs, "&");
        count = 0;
        do
        {
            if(!st.hasMoreTokens())
                break;
            String token = st.nextToken();
            int pos = token.indexOf('=');
            String key = null;
            if(pos == -1)
                key = token;
            else
                key = token.substring(0, pos);
            // Keys are matched case-insensitively against this list but stored with their original
            // case, so 'USER=a' is stored under USER; any key not listed throws instead of being
            // ignored.
            if(!key.equalsIgnoreCase("EscapeProcessing") && 
		       !key.equalsIgnoreCase("UseServerPrepare") &&
		       !key.equalsIgnoreCase("SavePreparedStatement") &&
		       !key.equalsIgnoreCase("UseResultSetCache") && 
	           !key.equalsIgnoreCase("ClientCursor") &&
		       !key.equalsIgnoreCase("LogFile") &&
		       !key.equalsIgnoreCase("ssl") &&
		       !key.equalsIgnoreCase("user") &&
		       !key.equalsIgnoreCase("password") &&
		       !key.equalsIgnoreCase("pwd") &&
		       !key.equalsIgnoreCase("ClientEncoding") &&
		       !key.equalsIgnoreCase("CaseSensitive") &&	
		       !key.equalsIgnoreCase("ExecutePreparedStatement") &&	
		       !key.equalsIgnoreCase("Protocol") &&	
		       !key.equalsIgnoreCase("FetchSize") &&
		       !key.equalsIgnoreCase("DataDir") &&
		       !key.equalsIgnoreCase("ConnMode") &&
		       !key.equalsIgnoreCase("BinDir") &&	
		       !key.equalsIgnoreCase("AutoStartup") &&
		       !key.equalsIgnoreCase("AutoShutdown") &&
		       !key.equalsIgnoreCase("Timeout") &&
		       !key.equalsIgnoreCase("OSAuth") && 
		       !key.equalsIgnoreCase("RollbackLevel") &&	
		       !key.equalsIgnoreCase("UseExtendedProtocol") &&
		       !key.equalsIgnoreCase("LoBuffer") &&
		       !key.equalsIgnoreCase("GeneratedKeyOptimize"))
            {
                throw new KSQLException("kingbase.con.arg", key);
            }
            if(pos == -1)
            {
                urlProps.put(token, "");
            } 
            else 
            {
  	    	    try 
            	{
  	    		    urlProps.put(token.substring(0, pos), URLDecoder.decode(token.substring(pos + 1), fileEncoding));
                }
                catch(UnsupportedEncodingException e)
                {
		             throw new KSQLException("kingbase.con.arg", key);
                }
            }
            count++;
        } 
        while(true);
        return urlProps;
    }

    public String host()
    {
        // Falls back through the caller's properties, then to localhost.
        return props.getProperty("KBHOST", "localhost");
    }

    public int port()
    {
        return Integer.parseInt(props.getProperty("KBPORT", defaultPort));
    }

    public String database()
    {
        return props.getProperty("KBDBNAME", "");
    }

    public String property(String name)
    {
        return props.getProperty(name);
    }

    /**
     * Returned rather than thrown, so the caller decides where to throw it.
     */
    public static SQLException notImplemented()
    {
        return new KSQLException("kingbase.unimplemented");
    }

    public static void debug(String s, boolean newline)
    {
        if(isDebug)
        {
            // With newline false the text is printed without a line end, letting callers build one
            // log line in parts.
            if(newline)
                debug(s);
            else if(logStream != null)
                logStream.print(s);
        }
    }

    public static void debug(String s)
    {
        if(isDebug && logStream != null)
            logStream.println(s);
    }

    public static void debug(String s, Exception e)
    {
        if(isDebug && logStream != null)
        {
            logStream.println(s);
            // Only the exception's toString is logged, not its stack trace.
            if(e != null)
                logStream.println(e.toString());
        }
    }

    public static void main(String[] args)
    {
        // No argument prints usage, -v or -version prints the version, and any other argument
        // prints nothing.
        if(args.length < 1)
        {
            System.out.println("Usage:");
            System.out.println("    java -cp .:kingbasejdbc.jar com.mirozo.Driver [-v|-version]");
        } 
        else if(args[0].equals("-version") || args[0].equals("-v"))
        {
            System.out.println("KingbaseES JDBC Driver");
            System.out.println("Version V6.1.3.0034");
            System.out.println("September 6 2010");
        }
    }

    public static void makeSSL(KB_Stream_Tcpip stream) throws IOException
    {
        SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        // Wraps the already-connected socket in TLS; the final true makes closing the TLS socket
        // also close the plain one underneath.
        SSLSocket socket = (SSLSocket)factory.createSocket(stream.connection, stream.host, stream.port, true);
        // The server's certificate must name the host the URL gives.
        SSLParameters params = socket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
        // The old buffered streams wrap the plain socket, so both are rebuilt on the TLS socket,
        // whose handshake runs on the first read or write.
        stream.connection = socket;
        stream.sys_input = new BufferedInputStream(stream.connection.getInputStream(), 8192);
        stream.sys_output = new BufferedOutputStream(stream.connection.getOutputStream(), 8192);
    }

    public static boolean sslEnabled()
    {
        // Always true, so callers are never refused the TLS path.
        return true;
    }

}
