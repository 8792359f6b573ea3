/*
 * Builds the driver's SQLException messages from a fixed table that maps keys to texts. The static
 * block loads TEXTS into the messages map once, when the class loads. Every public constructor
 * funnels into the private one, which asks text() for the finished message before it records any
 * cause. The exception carries only a message and a cause, so SQLState and vendor code keep the
 * SQLException defaults of null and 0. Callers and tests match on the English texts here, so
 * changing a text changes what they see.
 */
package com.mirozo.util;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * The driver's own SQLException. It is built from a message key: the key is looked up in a
 * built-in table of texts, and a key that is not in the table is taken as the text itself. The
 * text is a MessageFormat pattern filled with the arguments. When a cause is given it is kept
 * (initCause) and its message is appended to the text.
 */
public class KSQLException extends SQLException
{
    /**
     * Each row pairs a key with its MessageFormat pattern, and {0} and {1} take the arguments in
     * order. An apostrophe would act as MessageFormat quoting, and none of these texts uses one.
     */
    private static final String[][] TEXTS = {
        {"kingbase.jvm.version", "The driver classes for this JVM version could not be loaded."},
        {"kingbase.unusual", "Something unusual has occurred to cause the driver to fail. Please report this exception."},
        {"kingbase.unimplemented", "This method is not yet implemented."},
        {"kingbase.unexpected", "An unexpected result was returned by a query."},
        {"kingbase.con.arg", "Invalid value for the connection argument {0}."},
        {"kingbase.con.closed", "This connection has been closed."},
        {"kingbase.con.type", "Unknown response type {0}."},
        {"kingbase.con.ioerror", "An I/O error occurred while sending to the backend."},
        {"kingbase.prep.param", "No value specified for parameter {0}."},
        {"kingbase.prep.type", "Cannot convert the value {0} to the parameter type with oid {1}."},
        {"kingbase.geo.conversion", "Cannot convert {0} to the type {1}."},
        {"kingbase.con.setup", "Protocol error. Session setup failed."},
        {"kingbase.con.tuple", "Tuple received before MetaData."},
        {"kingbase.con.fathom", "Unable to interpret the update count in command completion tag: {0}."},
        {"kingbase.con.multres", "Cannot handle multiple result groups."},
        {"kingbase.con.user", "The user property is missing. It is mandatory."},
        {"kingbase.con.unsupportedprotocolversion", "The protocol version {0} is not supported."},
        {"kingbase.con.refused", "Connection refused. Check that the hostname and port are correct and that the server accepts TCP/IP connections."},
        {"kingbase.con.failed", "The connection attempt failed. {0}"},
        {"kingbase.con.failed2", "The connection attempt failed: the server returned no autocommit setting."},
        {"kingbase.con.authfail", "An unexpected reply was received from the server during authentication."},
        {"kingbase.con.backend", "Backend start-up failed: {0}"},
        {"kingbase.con.misc", "A connection error has occurred: {0}"},
        {"kingbase.con.sslnotsupported", "The server does not support SSL."},
        {"kingbase.con.sslfail", "An error occurred while setting up the SSL connection."},
        {"kingbase.con.kerb4", "Kerberos 4 authentication is not supported by this driver."},
        {"kingbase.con.kerb5", "Kerberos 5 authentication is not supported by this driver."},
        {"kingbase.con.scm", "SCM credential authentication is not supported by this driver."},
        {"kingbase.con.auth", "The authentication type {0} is not supported."},
        {"kingbase.con.incompatible", "The server and the driver are not compatible."},
        {"kingbase.con.unsupportedversion", "The server version {0} is not supported."},
        {"kingbase.con.creobj", "Failed to create object for {0}."},
        {"kingbase.con.isolevel", "Transaction isolation level {0} not supported."},
        {"kingbase.con.toomanystmts", "Too many statements are open on this connection."},
        {"kingbase.con.autoCommit", "This operation is not allowed in autocommit mode."},
        {"kingbase.con.invaliduser", "The user name is not quoted correctly."},
        {"kingbase.con.invaliddatabase", "The database name is not quoted correctly."},
        {"kingbase.stat.illegalpara", "Illegal argument."},
        {"kingbase.res.colrange", "The column index is out of range."},
        {"kingbase.updateable.ioerror", "An I/O error occurred while updating the row."},
        {"kingbase.par.colIndex", "The parameter index is out of range."},
        {"kingbase.xml.unsupported", "This source or result class is not supported for XML."},
        {"kingbase.stat.closed", "This statement has been closed."},
        {"kingbase.stat.noresult", "No results were returned by the query."},
        {"kingbase.stat.result", "A result was returned when none was expected."},
        {"kingbase.stat.escape", "Malformed JDBC escape in: {0}"},
    };

    /**
     * Maps each key to its text. Only the static block fills it and only text() reads it. If a key
     * were listed twice, the later row would win.
     */
    private static final HashMap messages = new HashMap();

    static
    {
        for (int i = 0; i < TEXTS.length; i++)
            messages.put(TEXTS[i][0], TEXTS[i][1]);
    }

    public KSQLException(String key)
    {
        // With no arguments, a {0} in the text is dropped rather than filled, so kingbase.con.type
        // reads "Unknown response type."
        this(key, (Object[]) null, null);
    }

    public KSQLException(String key, Object arg)
    {
        // A single argument is always wrapped in an array, even when it is null, so a null
        // argument prints as the word null in place of {0}.
        this(key, new Object[]{arg}, null);
    }

    public KSQLException(String key, Object[] args)
    {
        this(key, args, null);
    }

    public KSQLException(String key, Throwable cause)
    {
        this(key, (Object[]) null, cause);
    }

    public KSQLException(String key, Object arg, Throwable cause)
    {
        this(key, new Object[]{arg}, cause);
    }

    private KSQLException(String key, Object[] args, Throwable cause)
    {
        // The message must be complete before super runs, which is why text() is static and takes
        // the cause as well.
        super(text(key, args, cause));
        // SQLException(String) leaves the cause unset, and initCause may set it only once, so it
        // is called only when a cause is given.
        if (cause != null)
            initCause(cause);
    }

    /**
     * The table text for the key (or the key itself), formatted with the arguments, followed by the
     * cause's message.
     */
    private static String text(String key, Object[] args, Throwable cause)
    {
        // A key missing from the table becomes the pattern itself, so any {0} in the caller's own
        // text is still filled or dropped below.
        String text = (String) messages.get(key);
        if (text == null)
            text = key;
        // MessageFormat leaves a placeholder that has no matching argument as written, so
        // kingbase.prep.type given one argument still shows {1}. A Number argument is printed with
        // the default locale's grouping, so 12345 appears as 12,345 in a US locale.
        if (args != null)
            text = MessageFormat.format(text, args);
        else if (text.indexOf("{0}") >= 0)
            text = text.replace(" {0}", "").replace("{0}", "");
        if (cause != null)
        {
            // A cause with a null message contributes its toString instead, which is its class
            // name.
            String causeText = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            // For example, kingbase.con.ioerror with an IOException("Broken pipe") gives "An I/O
            // error occurred while sending to the backend. (Broken pipe)".
            text = text + " (" + causeText + ")";
        }
        return text;
    }
}
