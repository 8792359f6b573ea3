package com.mirozo.fastpath;

import com.mirozo.core.KB_Stream;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Calls server functions by name through the protocol 3 function call message ('F', answered by
 * 'V'). A name is looked up among the functions of schema SYS_CATALOG on its first use and its
 * oid kept for the connection.
 * Arguments and results travel in binary form.
 */
public class Fastpath
{
    private AbstractJdbc2Connection conn;

    private KB_Stream stream;

    /**
     * Function name to Oid, filled by getID.
     */
    private Hashtable functions = new Hashtable();

    public Fastpath(AbstractJdbc2Connection conn, KB_Stream stream)
    {
        this.conn = conn;
        this.stream = stream;
    }

    /**
     * Calls a function.
     *
     * @param name the function name, as stored on the server.
     * @param resultIsInt true to return the result as an Integer.
     * @param args the arguments.
     * @return an Integer when resultIsInt, otherwise the bytes returned; null for a null result.
     * @exception SQLException on a server error or a broken stream.
     */
    public Object fastpath(String name, boolean resultIsInt, FastpathArg[] args)
            throws SQLException
    {
        int fnid = getID(name).getIntValue();
        byte[] result = null;
        String error = null;
        String[] state = new String[1];
        // The stream lock is held from the call through ReadyForQuery, as QueryExecutor does.
        synchronized (stream)
        {
            try
            {
                // length, function oid, format count, format, argument count, result format
                int len = 4 + 4 + 2 + 2 + 2 + 2;
                for (int i = 0; i < args.length; i++)
                    len += args[i].sendSize();
                stream.SendChar('F');
                stream.SendInteger(len, 4);
                stream.SendInteger(fnid, 4);
                // One format code (1 = binary) for every argument.
                stream.SendInteger(1, 2);
                stream.SendInteger(1, 2);
                stream.SendInteger(args.length, 2);
                for (int i = 0; i < args.length; i++)
                    args[i].send(stream);
                stream.SendInteger(1, 2);
                stream.flush();
            }
            catch (IOException e)
            {
                throw new KSQLException("kingbase.con.ioerror", e);
            }

            // The reply is read up to ReadyForQuery before an error is raised, so the stream stays
            // in step for the next call.
            for (int c = stream.ReceiveChar(); c != 'Z'; c = stream.ReceiveChar())
            {
                switch (c)
                {
                case 'V':
                    stream.ReceiveIntegerR(4);
                    int rlen = stream.ReceiveIntegerR(4);
                    // A length of -1 is a null result.
                    result = rlen < 0 ? null : stream.Receive(rlen);
                    break;
                case 'E':
                    error = receiveMessage(state);
                    break;
                case 'N':
                    conn.addWarning(receiveMessage(new String[1]));
                    break;
                default:
                    throw new KSQLException("kingbase.con.type", new Character((char) c));
                }
            }
            if (stream.ReceiveIntegerR(4) != 5)
                throw new KSQLException("kingbase.con.setup");
            stream.ReceiveChar();
        }

        if (error != null)
            throw new SQLException(error, state[0], 0);
        if (!resultIsInt || result == null)
            return result;
        int value = 0;
        for (int i = 0; i < result.length; i++)
            value = (value << 8) | (result[i] & 0xff);
        return new Integer(value);
    }

    /**
     * Calls a function that returns an int.
     */
    public int getInteger(String name, FastpathArg[] args) throws SQLException
    {
        return ((Integer) fastpath(name, true, args)).intValue();
    }

    /**
     * Calls a function that returns binary data.
     */
    public byte[] getData(String name, FastpathArg[] args) throws SQLException
    {
        return (byte[]) fastpath(name, false, args);
    }

    /**
     * Calls a function that returns an oid.
     */
    public Oid getOID(String name, FastpathArg[] args) throws SQLException
    {
        byte[] b = getData(name, args);
        return new Oid(b, b.length);
    }

    /**
     * Returns the oid of the function name, looking it up in sys_catalog.sys_proc on first use.
     */
    private Oid getID(String name) throws SQLException
    {
        Oid id = (Oid) functions.get(name);
        if (id == null)
        {
            PreparedStatement ps = conn.prepareStatement("select p.oid from sys_catalog.sys_proc p,"
                    + " sys_catalog.sys_namespace n where p.pronamespace = n.oid"
                    + " and n.nspname = 'SYS_CATALOG' and p.proname = ?");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                id = new Oid((int) rs.getLong(1));
                functions.put(name, id);
            }
            rs.close();
            ps.close();
            if (id == null)
                throw new KSQLException("The fastpath function {0} is unknown.", name);
        }
        return id;
    }

    /**
     * Reads the rest of an ErrorResponse or NoticeResponse: returns "severity: message" and puts
     * the SQLState in state[0].
     */
    private String receiveMessage(String[] state) throws SQLException
    {
        byte[] body = stream.Receive(stream.ReceiveIntegerR(4) - 4);
        String severity = "";
        String message = "";
        // Fields are a type byte and a NUL-terminated string, up to a final 0.
        for (int i = 0; i < body.length && body[i] != 0;)
        {
            int end = i + 1;
            while (body[end] != 0)
                end++;
            String value = conn.getEncoding().decode(Arrays.copyOfRange(body, i + 1, end));
            if (body[i] == 'S')
                severity = value + ": ";
            else if (body[i] == 'M')
                message = value;
            else if (body[i] == 'C')
                state[0] = value;
            i = end + 1;
        }
        return severity + message;
    }
}
