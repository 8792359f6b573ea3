/*
 * Runs one SQL request over a connection's backend stream and turns the reply into a result set, a
 * statement's parameter metadata, or a server error. Static entry points build a short-lived
 * executor, copy the statement's connection, stream and row limit into it, and call execute, which
 * picks the version-2 or version-3 exchange by protocol version. On the version-3 path a query
 * goes either as one text message with its values inlined, or, for server-prepared statements on
 * the extended protocol, as Parse, Bind, Describe, Execute, Close and Sync messages. Reply loops
 * read typed messages up to the ready-for-query marker, collecting field descriptions, rows, the
 * command tag and notices into the executor's fields, and throw any server error only after the
 * reply is fully read. Each exchange holds the stream's monitor so requests on one connection do
 * not interleave.
 */
package com.mirozo.core;

import com.mirozo.Driver;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.jdbc2.AbstractJdbc2ResultSet;
import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.jdbc2.Parameter;
import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.CachedResultSet;
import com.mirozo.util.DataConverter;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.IOException;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Sends a query to the backend and collects the results.
 */
public class QueryExecutor {
    // Query fragments
    private String[] m_sqlFrags;

    // Query parameters
    private Object[] m_binds;

    /**
     * Runs parallel to m_binds: entry i is true once parameter i+1 has a value. The send paths
     * throw kingbase.prep.param with that 1-based number for the first false entry they meet.
     */
    private boolean[] m_binds_isSet;

    // The KingbaseStatement this query is for.  (if any)
    private BaseStatement statement;

    // The RessultSet this is returning (if any)
    private BaseResultSet rs;

    // The KB_Connection against which this query is executing.
    private BaseConnection connection;

    // The stream to the backend.
    private KB_Stream KB_Stream;

    /**
     * Column descriptions from the latest row-description message. It stays null until one
     * arrives, and receiveTuplePV2 and receiveTuplePV3 refuse rows while it is null.
     */
    private Field[] fields = null;

    /**
     * Rows in arrival order, each a byte[][] with one array per column. Every field-description
     * reader clears it, so only rows after the last description are kept, and an 'n' reply on the
     * extended path sets it to null.
     */
    private Vector tuples = new Vector();

    /**
     * Turned on by the first binary row received and never turned off, so a single binary row
     * marks the whole result as binary.
     */
    private boolean binaryCursor = false; // Data format

    /**
     * The last command-completion tag; the receiveCommandStatus methods take the update count, the
     * inserted oid, the transaction flag and the fetch position from it.
     */
    private String status = null; // Command status from the backend

    /**
     * Taken from the last space-separated token of an INSERT, UPDATE, DELETE, MOVE, MERGE or
     * EXECUTE INSERT/UPDATE/DELETE tag; it stays 0 for any other command.
     */
    private int update_count = 0; // ...or rows affected.

    /**
     * Parsed from the token before the count in an INSERT tag, or, in the version-3 reader, from
     * the one after "EXECUTE INSERT".
     */
    private long insert_oid = 0; // ..or new row for INSERT

    /**
     * Copied from the statement. 0 lets receiveTuple store every row, and the same value goes out
     * as the row limit in the Execute message.
     */
    private int maxRows; // Maximum rows to return

    /**
     * Set only from a three-token FETCH or MOVE tag. It is handed to the result set unless a
     * fragment is a declare with fetch, in which case the row count is used.
     */
    private int fetchPosition = 0; // Position of fetch cursor

    /**
     * Each element is an Object[] whose slots 0 to 3 hold the fragments (String[]), the bound
     * values (Object[]), the set flags (boolean[]) and the bind type names (String[]), as the
     * debug and bind code read them. Row 0's fragments stand for every row.
     */
    private Vector batch;
    
    /**
     * Static, so one value is shared by every executor and every thread. reportErrorPosition
     * counts the line breaks in it to turn an error position into a line number.
     */
    private static String query;

    /**
     * The text stored here is what reportErrorPosition reads when a server error carries a 'P'
     * field, so it should hold the SQL whose error is being decoded.
     */
    public static void setQuery(String query) {
		QueryExecutor.query = query;
	}
    
    public static String getQuery(){
    	return query;
    }

    /**
     * Runs a statement's query and returns the result set that the reply fills. The row limit
     * comes from the statement, and the connection and stream come from it too; a null stream is
     * refused later with kingbase.con.closed.
     */
    public static BaseResultSet execute(String[] m_sqlFrags, Object[] m_binds,
            boolean[] m_binds_isSet, BaseStatement statement)
            throws SQLException {
        // A fresh executor per call keeps fields, rows, tags and counts from carrying over between
        // queries.
        QueryExecutor executor = new QueryExecutor();
        executor.m_sqlFrags = m_sqlFrags;
        executor.m_binds = m_binds;
        executor.m_binds_isSet = m_binds_isSet;
        executor.statement = statement;

        if (statement != null) {
            executor.maxRows = statement.getMaxRows();
        } else {
            executor.maxRows = 0;
        }
        executor.connection = statement.getKBConnection();
        executor.KB_Stream = executor.connection.getKBStream();

        return executor.execute();
    }

    /**
     * Refreshes an existing result set in place: rs is stored on the executor, so the reply is
     * loaded into it through reInit instead of creating a new one, and nothing needs to be
     * returned.
     */
    public static void execute(String[] m_sqlFrags, Object[] m_binds,
            BaseResultSet rs) throws SQLException {
        QueryExecutor executor = new QueryExecutor();
        executor.m_sqlFrags = m_sqlFrags;
        executor.m_binds = m_binds;
        // An empty flag array gives the unset-parameter checks nothing to reject on this path.
        executor.m_binds_isSet = new boolean[0];
        executor.rs = rs;
        // The statement, and through it the connection and stream, is reached from the result set.
        executor.statement = executor.rs.getKBStatement();

        if (executor.statement != null) {
            executor.maxRows = executor.statement.getMaxRows();
        } else {
            executor.maxRows = 0;
        }
        executor.connection = executor.statement.getKBConnection();
        executor.KB_Stream = executor.connection.getKBStream();

        executor.execute();
    }

    /**
     * Runs a query in batch mode.
     */
    public static BaseResultSet executeBatch(Vector batch,
            BaseStatement statement) throws SQLException {
        // Only the batch is stored; sendQueryPV3 and sendBind pull fragments, values and flags out
        // of its rows when they need them.
        QueryExecutor executor = new QueryExecutor();
        executor.batch = batch;
        executor.statement = statement;

        if (executor.statement != null) {
            executor.maxRows = executor.statement.getMaxRows();
        } else {
            executor.maxRows = 0;
        }
        executor.connection = executor.statement.getKBConnection();
        executor.KB_Stream = executor.connection.getKBStream();

        return executor.execute();
    }

    /**
     * Logs the outgoing SQL when debugging is on, then dispatches on the connection's protocol
     * version: 30000 or above goes to executePV3, anything lower to executePV2.
     */
    private BaseResultSet execute() throws SQLException {
        if (Driver.isDebug) {
            if (batch != null && batch.size() > 0) {
                // The first row's fragments are printed with numbered placeholders between them,
                // e.g. fragments "select ", " from t where a=" and "" print as "select $1 from t
                // where a=$2".
                String[] sql = (String[]) ((Object[]) batch.elementAt(0))[0];
                int no = 1;
                Driver.debug("SQL : ", false);
                Driver.debug(sql[0], false);
                for (int i = 1; i < sql.length; i++) {
                    Driver.debug("$" + no++, false);
                    Driver.debug(sql[i], false);
                }
                Driver.debug("");
                Driver.debug("EXECUTE BATCH : ");
                Iterator iter = batch.iterator();
                while (iter.hasNext()) {
                    Object[] obj = (Object[]) iter.next();
                    Object[] m_binds = (Object[]) obj[1];
                    boolean[] m_binds_isSet = (boolean[]) obj[2];
                    String[] m_bindTypes = (String[]) obj[3];
                    Driver.debug("PARAMETER : (", false);
                    // Values whose type name is text, BIT VARYING or SQLXML appear in single
                    // quotes; unset or null values print as null, with commas between entries.
                    for (int i = 0; i < m_binds.length; i++) {
                        if (m_binds_isSet[i] && m_binds[i] != null) {
                            if (m_bindTypes[i].equals("text")
                                    || m_bindTypes[i].equals("BIT VARYING")
                                    || m_bindTypes[i].equals("SQLXML")) {
                                Driver.debug(
                                        "'" + m_binds[i].toString() + "'",
                                        false);
                            } else {
                                Driver.debug(m_binds[i].toString(), false);
                            }
                        } else {
                            Driver.debug("null", false);
                        }
                        if (i != m_binds.length - 1) {
                            Driver.debug(",", false);
                        }
                    }
                    Driver.debug(")", false);
                    Driver.debug("");
                }
            } else {
                // Values are interleaved with the fragments only for server-prepared execution
                // with at least one value; otherwise only the first fragment is logged.
                if (m_binds != null && m_binds.length > 0
                        && ((AbstractJdbc2Connection) connection)
                                .getIsUseServerPrepare()
                        && ((AbstractJdbc2Connection) connection)
                                .getExecutePreparedStatement()) {
                    Driver.debug("SQL : ", false);
                    int i;
                    for (i = 0; i < m_binds.length; i++) {
                        Driver.debug(m_sqlFrags[i], false);
                        String[] m_bindTypes = ((AbstractJdbc2Statement) statement)
                                .getM_bindTypes();
                        if (m_binds_isSet[i] && m_binds[i] != null) {
                            // Quoting also needs the extended protocol here, unlike the batch
                            // branch above.
                            if (((AbstractJdbc2Connection) connection)
                                    .isExtendedProtocol()
                                    && (m_bindTypes[i].equals("text")
                                            || m_bindTypes[i]
                                                    .equals("BIT VARYING") || m_bindTypes[i]
                                            .equals("SQLXML"))) {
                                Driver.debug(
                                        "'" + m_binds[i].toString() + "'",
                                        false);
                            } else {
                                Driver.debug(m_binds[i].toString(), false);
                            }
                        } else {
                            Driver.debug("null", false);
                        }
                    }
                    Driver.debug(m_sqlFrags[i], false);
                    Driver.debug("");
                } else
                    Driver.debug("SQL : " + m_sqlFrags[0]);
            }
        }

        // The version threshold decides the whole exchange: message framing, reply reader and
        // begin handling all differ between the two paths.
        if (((AbstractJdbc2Connection) connection).getKBProtocolVersion()
                >= 30000) {
            // Protocol Version 3.0 behavior

            if (Driver.isDebug) {
                Driver.debug("Using Protocol Version "
                        + ((AbstractJdbc2Connection) connection)
                                .getKBProtocolVersionMajor()
                        + "."
                        + ((AbstractJdbc2Connection) connection)
                                .getKBProtocolVersionMinor()
                        + " to send query");
                Driver.logStream.flush();
            }

            return executePV3();
        }
        // End of Protocol Version 3.0 behavior
        else {

            // Protocol Version 2.0 behavior
            if (Driver.isDebug) {
                Driver.debug("Using Protocol Version "
                        + ((AbstractJdbc2Connection) connection)
                                .getKBProtocolVersionMajor()
                        + "."
                        + ((AbstractJdbc2Connection) connection)
                                .getKBProtocolVersionMinor()
                        + " to send query");
                Driver.logStream.flush();
            }

            return executePV2();
        } // End of Protocol Version 2.0 behavior
    }

    /**
     * Sends and reads under the stream's monitor so another thread on the same connection cannot
     * slip messages in between. The value returned is whatever processResultSet left in this.rs.
     */
    private BaseResultSet executePV3() throws SQLException {
        if (KB_Stream == null) {
            throw new KSQLException("kingbase.con.closed");
        }
        synchronized (KB_Stream) {
            sendQueryPV3();
            processResultSet();

            return this.rs;
        }
    }

    /**
     * Version-2 exchange: each reply message is a type byte followed by its body, read until 'Z'.
     * Error texts are appended together and thrown only after the loop, so the reply is fully
     * consumed first.
     */
    private BaseResultSet executePV2() throws SQLException {
        StringBuffer errorBuffer = null;

        if (KB_Stream == null) {
            throw new KSQLException("kingbase.con.closed");
        }
        synchronized (KB_Stream) {
            sendQueryPV2();
            boolean fetchingDone = false;

            while (!fetchingDone) {
                // The type byte decides how many bytes follow, so each case must read its body
                // completely or the next read lands mid-message.
                char next = (char) KB_Stream.ReceiveChar();
                switch (next) {
                case 'A': // Asynchronous Notify
                    int pid = KB_Stream.ReceiveInteger(4);
                    String msg = KB_Stream.ReceiveString(connection
                            .getEncoding());
                    connection.addNotification(new Notification(msg, pid));
                    break;
                case 'B': // Binary Data Transfer
                    receiveTuplePV2(true);
                    break;
                case 'C': // Command Status
                    receiveCommandStatusPV2();
                    break;
                case 'D': // Text Data Transfer
                    receiveTuplePV2(false);
                    break;
                case 'E': // Error Message
                    if (errorBuffer == null) {
                        errorBuffer = new StringBuffer();
                    }
                    errorBuffer.append(KB_Stream
                            .ReceiveString(connection.getEncoding()));
                    break;
                case 'I': // Empty Query
                    // The empty-query reply has one trailing byte, which is read and dropped.
                    KB_Stream.ReceiveChar();
                    break;
                case 'N': // Notices are treated as warnings
                    statement.addWarning(KB_Stream.ReceiveString(connection
                            .getEncoding()), null);
                    break;
                case 'P': // Portal Name
                    // The portal name is read only to move the stream past it.
                    String pName = KB_Stream.ReceiveString(connection
                            .getEncoding());
                    break;
                case 'T': // MetaData Field Description
                    receiveFieldsPV2();
                    break;
                case 'Z':
                    fetchingDone = true;
                    break;
                // Any other type byte means the stream is out of step, so the exchange stops with
                // kingbase.con.type.
                default:
                    throw new KSQLException("kingbase.con.type", new Character(
                            next));
                }
            }
            if (errorBuffer != null) {
                String errorText = errorBuffer.toString();
                // The first five characters of the combined error text are used as the SQLState.
                String sqlState = errorText.substring(0, 5);
                int errorCode = 0;

                // Inside an explicit transaction, a rollback is issued when the database version
                // is below 40000 or savepoints are disabled, before the error is thrown.
                if (connection.getIsBegin()
                        && ((((AbstractJdbc2Connection) connection)
                                .getDatabaseVersion() < 40000) || (!((AbstractJdbc2Connection) connection)
                                .getEnableSavepoint()))) {
                    connection.execSQL("rollback");
                }

                throw new SQLException("[KingbaseES Server]" + errorText,
                        sqlState, errorCode);
            }
            // A result set handed in is refilled through reInit; otherwise the statement creates
            // one from the collected fields, rows, tag, counts and binary flag.
            if (this.rs != null) {
                rs.reInit(fields, tuples, status, update_count, insert_oid,
                        binaryCursor);
            } else {
                this.rs = statement.createResultSet(fields, tuples, status,
                        update_count, insert_oid, binaryCursor);
            }

            return this.rs;
        }
    }

    /**
     * Chooses how to send a version-3 query: the extended prepared sequence when the connection
     * and statement allow it, otherwise one text message with values inlined.
     */
    private void sendQueryPV3() throws SQLException {
        if (batch != null
                && ((AbstractJdbc2Connection) connection).isExtendedProtocol()) {
            // With a batch on the extended protocol, the first row supplies the fragments and
            // values used for Parse and for the checks below.
            m_binds = (Object[]) ((Object[]) batch.elementAt(0))[1];
            m_sqlFrags = (String[]) ((Object[]) batch.elementAt(0))[0];
        }

        // The prepared path needs server prepare enabled, the extended protocol, at least one bind
        // value and prepared execution switched on; a query without values always takes the text
        // path.
        if (((AbstractJdbc2Connection) connection).getIsUseServerPrepare()
                && ((AbstractJdbc2Connection) connection)
                        .isExtendedProtocol() && (m_binds.length > 0)
                && ((AbstractJdbc2Connection) connection)
                        .getExecutePreparedStatement()) {
            try {
                // Parse is sent once per statement: parseForMetaData sets isParseSended, and
                // sendParse itself returns at once when the statement already has a name.
                if (!((AbstractJdbc3Statement) statement).isParseSended) {
                    sendParse();
                }

                Portal portal;
                // Portal names stay distinct through incPortalID, e.g. "PORTAL_3" for an unnamed
                // statement or "S1_PORTAL_3" for one named S1.
                if (statement.getStatementName() == null)
                    portal = new Portal("PORTAL_" + statement.incPortalID());
                else
                    portal = new Portal(statement.getStatementName()
                            + "_PORTAL_" + statement.incPortalID());

                // With auto-commit off and no open transaction, a separate begin is run first,
                // unless the first fragment is begin or begin; in any letter case.
                if (!connection.getAutoCommit()
                        && !connection.getIsBegin()
                        && !(m_sqlFrags[0].equalsIgnoreCase("begin")
                                || m_sqlFrags[0].toString()
                                        .equalsIgnoreCase("begin;"))) {
                    connection.execSQL("begin;");
                }

                // Bind creates the portal that Describe, Execute and Close then name, so this
                // order is required; Sync flushes the buffered messages and ends the exchange with
                // a ready-for-query reply that processResultSet waits for.
                sendBind(portal);
                sendDescribe(portal.getEncodedPortalName(), (byte) 'P');
                sendExecute(portal);
                sendClose(portal.getEncodedPortalName(), (byte) 'P');
                sendSync();
            } catch (IOException e) {
                throw new KSQLException("kingbase.con.ioerror", e);
            }
        } else {
            // On the text path every parameter must be set; the first unset one fails with its
            // 1-based number before anything is written.
            if (m_binds_isSet != null) {
                for (int i = 0; i < m_binds_isSet.length; i++) {
                    if (!m_binds_isSet[i]) {
                        throw new KSQLException("kingbase.prep.param",
                                new Integer(i + 1));
                    }
                }
            }

            sendSimpleQuery();
        }
    }

    /**
     * Close message: 'C', a length of 4 for itself plus 1 type byte, the name and a zero
     * terminator, e.g. 4 + 1 + 8 + 1 = 14 for an 8-byte name. Callers pass 'P' for a portal and
     * 'S' for a statement. Nothing is flushed here.
     */
    private void sendClose(byte[] name, byte type) throws KSQLException {
        try {
            KB_Stream.SendChar('C');
            KB_Stream.SendInteger(
                    5 + (name == null ? 0 : name.length)
                            + 1, 4);
            KB_Stream.SendChar(type);
            if (name != null) {
                KB_Stream.Send(name);
            }
            KB_Stream.SendChar(0);
            return;
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Picks the reply reader for the protocol mode the connection uses and turns stream
     * IOExceptions into kingbase.con.ioerror.
     */
    private void processResultSet() throws SQLException {
        try {
            if (((AbstractJdbc2Connection) connection).isExtendedProtocol()) {
                processResultSetExtended();
            } else {
                processResultSetSimple();
            }
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }

    }

    /**
     * Reads the reply to a text query up to ready-for-query, filling fields, rows, tag and counts,
     * then builds or refills the result set, hands its metadata to the statement and sets its
     * fetch position.
     */
    private void processResultSetSimple() throws SQLException {
        int c;
        boolean endQuery = false;
        StringBuffer errorMsg = null;
        StringBuffer warnMsg = null;
        StringBuffer sqlState = null;
        while (!endQuery) {
            c = KB_Stream.ReceiveChar();
            switch (c) {
            case 'A': // Asynchronous Notify
                int pid = KB_Stream.ReceiveInteger(4);
                String msg = KB_Stream.ReceiveString(connection.getEncoding());
                connection.addNotification(new Notification(msg, pid));
                break;
            case 'E':
                // Error Message
                // Handled below
                errorMsg = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(errorMsg, null, sqlState, 'E');
                break;
            case 'C': // Command Status
                receiveCommandStatusPV3();
                break;
            case 'I': // Empty Query
                // Version-3 lengths count their own 4 bytes, so the body is length minus 4 bytes.
                int l_len = KB_Stream.ReceiveIntegerR(4);
                KB_Stream.Receive(l_len - 4);
                break;

            //These are returned directly as WARNINGS
            case 'N': // Error notices are sent with the same format
                StringBuffer msg2Buf = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(null, msg2Buf, sqlState, 'N');
                // Notices become statement warnings with their SQLState and do not end the loop.
                statement.addWarning(msg2Buf.toString(), sqlState.toString());
                break;

            case 'P': // Portal Name
                // The portal name is read only to move the stream past it.
                String pName = KB_Stream.ReceiveString(connection.getEncoding());
                break;

            case 'B': //Binary Data Tansfer
                receiveTuplePV3(true);
                break;
            case 'D': //Text Data Transfer
                receiveTuplePV3(false);
                break;

            case 'S':
                int l_len1 = KB_Stream.ReceiveIntegerR(4);
                // Parameter-status bodies are decoded only for the debug log.
                String value = connection.getEncoding().decode(
                        KB_Stream.Receive(l_len1 - 4));
                if (Driver.isDebug) {
                    Driver.debug("ParameterStatus=" + value);
                    Driver.logStream.flush();
                }
                break;

            case 'T':
                // From protocol 30100 the column layout includes a nullability byte and the Field
                // keeps table oid, column number and format code; earlier versions use the shorter
                // layout and constructor.
                if (((AbstractJdbc2Connection) connection).getKBProtocolVersion()
                        >= 30100)
                    receiveFieldsPV31();
                else
                    receiveFieldsPV3();
                break;
            case 'Z':
                // Ready-for-query must have length 5, 4 for the length and 1 status byte; any
                // other value means the stream is misaligned and the exchange stops with
                // kingbase.con.setup.
                if (KB_Stream.ReceiveIntegerR(4) != 5)
                    throw new KSQLException("kingbase.con.setup");

                // The status byte is read so the message is consumed completely.
                char l_tStatus = (char) KB_Stream.ReceiveChar();
                endQuery = true;
                break;
            default:
                throw new KSQLException("kingbase.con.type", new Character(
                        (char) c));
            }
        }

        // The error is raised only after ReadyForQuery, so the whole response is drained first and
        // the stream stays aligned for the next query. sqlState holds the 'C' field and is passed
        // as the SQLState.
        if (errorMsg != null) {
            String err = errorMsg.toString();
            throw new SQLException("[KingbaseES Server]" + err,
                    sqlState.toString(), 0);
        }

        if (rs != null) {
            rs.reInit(fields, tuples, status, update_count, insert_oid,
                    binaryCursor);
        } else {
            // Only a newly created set can be cached: when the connection saves result sets, the
            // statement is a jdbc3 one and reallyResultSetExceptVoid holds, the prepared SQL,
            // values, fields and rows go to CachedResultSet.
            rs = statement.createResultSet(fields, tuples, status, update_count,
                    insert_oid, binaryCursor);
            if (connection.getIsSaveResultSet()
                    && statement instanceof AbstractJdbc3Statement
                    && ((AbstractJdbc2ResultSet) rs).reallyResultSetExceptVoid()) {
                CachedResultSet.addResultSetCached(statement,
                        ((AbstractJdbc3Statement) statement).getPreparedSQL(),
                        m_binds, fields, tuples, binaryCursor);
            }
        }
        // Metadata reaches the statement after every text query, including ones that return no
        // columns.
        statement.setResultSetMetaData(rs.getMetaData());
        boolean isEdited = false;
        // The test is case-sensitive and checks every fragment. One that starts with declare and
        // contains fetch sets the position to the number of rows read, e.g. 20 rows give 20;
        // otherwise the position from a FETCH or MOVE tag is used, 0 by default.
        for (int i = 0; i < m_sqlFrags.length; i++) {
            if (m_sqlFrags[i].trim().startsWith("declare")
                    && (m_sqlFrags[i].indexOf("fetch") >= 0)) {
                isEdited = true;
            }
        }
        if (!isEdited) {
            rs.setFetchPosition(fetchPosition);
        } else {
            rs.setFetchPosition(tuples.size());
        }
    }

    /**
     * Reads the reply to the extended sequence. Besides the text-reply messages it skips
     * completion messages, clears columns on 'n', refuses COPY and reads parameter descriptions;
     * when parameters were described it fills their metadata and returns without building a result
     * set.
     */
    private void processResultSetExtended() throws SQLException, IOException {
        int c;
        boolean endQuery = false;
        StringBuffer errorMsg = null;
        StringBuffer warnMsg = null;
        StringBuffer sqlState = null;
        Parameter[] parameter = null;
        int count = 0;
        while (!endQuery) {
            c = KB_Stream.ReceiveChar();
            switch (c) {
            // '1', '2' and '3' consist of a 4-byte length and nothing else, so reading the length
            // consumes them.
            case '1':
                KB_Stream.ReceiveInteger(4);
                break;
            case '2':
                KB_Stream.ReceiveInteger(4);
                break;
            case '3':
                KB_Stream.ReceiveInteger(4);
                break;
            case 'A': // Asynchronous Notify
                int pid = KB_Stream.ReceiveInteger(4);
                String msg = KB_Stream.ReceiveString(connection.getEncoding());
                connection.addNotification(new Notification(msg, pid));
                break;
            case 'E':
                // Error Message
                // Handled below
                errorMsg = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(errorMsg, null, sqlState, 'E');
                break;
            case 'C': // Command Status
                receiveCommandStatusPV3();
                break;
            case 'I': // Empty Query
                // On this path the empty-query message is only its length field.
                KB_Stream.ReceiveInteger(4);
                break;

            //These are returned directly as WARNINGS
            case 'N': // Error notices are sent with the same format
                StringBuffer msg2Buf = new StringBuffer();
                sqlState = new StringBuffer();
                receiveErrorAndWarning(null, msg2Buf, sqlState, 'N');
                statement.addWarning(msg2Buf.toString(), sqlState.toString());
                break;

            case 'D': //Text Data Transfer
                // Only text rows are accepted here; a 'B' row falls to the default case.
                receiveTuplePV3(false);
                break;

            case 'S':
                int l_len1 = KB_Stream.ReceiveIntegerR(4);
                String value = connection.getEncoding().decode(
                        KB_Stream.Receive(l_len1 - 4));
                if (Driver.isDebug) {
                    Driver.debug("ParameterStatus=" + value);
                    Driver.logStream.flush();
                }
                break;

            case 'T':
                if (((AbstractJdbc2Connection) connection).getKBProtocolVersion()
                        >= 30100)
                    receiveFieldsPV31();
                else
                    receiveFieldsPV3();
                break;
            case 'Z':
                if (KB_Stream.ReceiveIntegerR(4) != 5)
                    throw new KSQLException("kingbase.con.setup");

                char l_tStatus = (char) KB_Stream.ReceiveChar();
                endQuery = true;
                break;
            // 'c' and 'd' are skipped whole using their length.
            case 'c':
                skipMessage();
                break;
            case 'd':
                skipMessage();
                break;
            case 's':
                // 's' has no body beyond its length.
                KB_Stream.ReceiveInteger(4);
                break;
            case 'n':
                KB_Stream.ReceiveInteger(4);
                // After 'n' no row description follows, so fields and tuples are passed on as null
                // to the result set.
                if (fields != null || tuples != null) {
                    fields = null;
                    tuples = null;
                }
                break;
            case 'G': // Copy-in response; COPY is not supported here
                // The driver refuses with a failure message: 'f', a length of 4 plus the text plus
                // its terminator, the text and a zero byte. Sync then flushes it, and skipMessage
                // drops the body of the 'G' message, whose length is still unread.
                byte[] buf = "The JDBC driver currently does not support COPY operations."
                        .getBytes();
                KB_Stream.SendChar('f'); // CopyFail
                KB_Stream.SendInteger(4 + buf.length + 1, 4);
                KB_Stream.Send(buf);
                KB_Stream.SendChar(0);
                sendSync();
                skipMessage();
                break;
            case 't': // ParameterDescription
                // Parameter types arrive one per placeholder: an oid of getOidBytes bytes and,
                // from database version 40100, a 4-byte precision and a 1-byte nullability. The
                // raw oid is parked in parSQLType and parKDBType and mapped after the loop.
                parameter = describedParameters(statement);
                KB_Stream.ReceiveIntegerR(4);
                count = KB_Stream.ReceiveIntegerR(2);
                int oidBytes;
                for (int i = 0; i < count; i++) {
                    oidBytes = connection.getOidBytes();
                    Oid oid = new Oid(KB_Stream.Receive(oidBytes), oidBytes);
                    int precision = 0;
                    int nullable = 0;
                    if (connection.getDatabaseVersion() >= 40100) {
                        precision = KB_Stream.ReceiveIntegerR(4);
                        nullable = KB_Stream.ReceiveIntegerR(1);
                    }
                    parameter[i].parSQLType = oid.getIntValue();
                    parameter[i].parKDBType = oid.getIntValue();
                    parameter[i].parPrecision = precision;
                    parameter[i].nullable = nullable;

                }
                break;
            default:
                // An unknown type byte is raised as IOException, which processResultSet turns into
                // kingbase.con.ioerror.
                throw new IOException("Unexpected packet type: " + c);
            }

        }

        // Server errors are thrown only now, after ready-for-query, so the whole reply has been
        // read.
        if (errorMsg != null) {
            String err = errorMsg.toString();
            throw new SQLException("[KingbaseES Server]" + err,
                    sqlState.toString(), 0);
        }

        // For each parameter the raw oid becomes a JDBC type and a type name, TEXT shown as
        // LONGVARCHAR and BYTEA as VARBINARY. Nullability 2 becomes unknown, any other positive
        // value no-nulls and 0 nullable, so a reported 1 gives parameterNoNulls.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Oid oid = new Oid(parameter[i].parSQLType,
                        connection.getOidBytes());
                int precision = parameter[i].parPrecision;
                int nullable = parameter[i].nullable;
                HashMap typeMeta = null;
                String pgType = connection.getPGType(oid);
                int sqlType = connection.getSQLType(oid);
                String typeName = KBTypeInfo.getDatabaseTypeName(oid, precision,
                        connection, pgType);
                if (typeName.equalsIgnoreCase("TEXT")) {
                    typeName = "LONGVARCHAR";
                } else if (typeName.equalsIgnoreCase("BYTEA")) {
                    typeName = "VARBINARY";
                }
                // A mode and name already known (a call's catalog lookup) are kept.
                if (parameter[i].parIOType == 0)
                    parameter[i].parIOType = 1;
                parameter[i].parSQLType = sqlType;
                parameter[i].parSYSTypeName = typeName;
                if (nullable == 2)
                    parameter[i].nullable = ParameterMetaData.parameterNullableUnknown;
                else
                    parameter[i].nullable = (nullable > 0 ? ParameterMetaData.parameterNoNulls : ParameterMetaData.parameterNullable);
                typeMeta = KBTypeInfo.getTypeMetaData(sqlType, precision,
                        connection.getVarhdrsz());
                // Precision and scale from KBTypeInfo's table for the JDBC type replace the
                // reported precision.
                parameter[i].parPrecision = (Integer) typeMeta.get("precision");
                parameter[i].parScale = (Integer) typeMeta.get("scale");
            }
            // Returning here leaves this.rs as it was, so a reply with parameter descriptions
            // never builds a result set.
            return;
        }

        if (rs != null) {
            rs.reInit(fields, tuples, status, update_count, insert_oid,
                    binaryCursor);
        } else {
            rs = statement.createResultSet(fields, tuples, status, update_count,
                    insert_oid, binaryCursor);
            if (connection.getIsSaveResultSet()
                    && statement instanceof AbstractJdbc3Statement
                    && ((AbstractJdbc2ResultSet) rs).reallyResultSetExceptVoid()) {
                CachedResultSet.addResultSetCached(statement,
                        ((AbstractJdbc3Statement) statement).getPreparedSQL(),
                        m_binds, fields, tuples, binaryCursor);
            }
        }
        // The same declare/fetch rule as the text reader; unlike it, this reader does not hand
        // metadata to the statement.
        boolean isEdited = false;
        for (int i = 0; i < m_sqlFrags.length; i++) {
            if (m_sqlFrags[i].trim().startsWith("declare")
                    && (m_sqlFrags[i].indexOf("fetch") >= 0)) {
                isEdited = true;
            }
        }
        if (!isEdited) {
            rs.setFetchPosition(fetchPosition);
        } else {
            rs.setFetchPosition(tuples.size());
        }
    }

    /**
     * Skips one message whose type byte has already been read: the 4-byte length counts itself, so
     * len - 4 body bytes follow.
     */
    private void skipMessage() throws SQLException {
        try {
            int len = KB_Stream.ReceiveInteger(4);
            KB_Stream.Skip(len - 4);
        } catch (SQLException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Of the extended message writers in this class only Sync flushes, so every message written
     * before it goes to the server now; the server answers the sequence with ready-for-query.
     */
    private void sendSync() throws SQLException {
        try {
            KB_Stream.SendChar('S');
            KB_Stream.SendInteger(4, 4);
            KB_Stream.flush();
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Execute message: 'E', length 5 + 4 + name, that is 4 for the length, the name with 1 zero
     * byte and a 4-byte row limit; an 11-byte portal name gives 20. maxRows is sent unchanged, 0
     * included.
     */
    private void sendExecute(Portal portal) throws SQLException {
        try {
            byte[] encodedname = portal.getEncodedPortalName();
            int encodedsize = encodedname == null ? 0 : encodedname.length;
            KB_Stream.SendChar('E');
            KB_Stream.SendInteger(5 + 4 + encodedsize, 4);

            if (encodedname != null) {
                KB_Stream.Send(encodedname);
            }

            KB_Stream.SendChar(0);
            KB_Stream.SendInteger(maxRows, 4);
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Writes the Bind message that fills the portal from the prepared statement. Values go through
     * DataConverter twice, once to size the message and once to write it, using one type id per
     * value from odaTypes. With a batch at protocol 30300 or above, a single Bind carries every
     * row after a 4-byte row count.
     */
    private void sendBind(Portal portal) throws SQLException, IOException {
        String stmtName = statement.getStatementName(); // Use prepared statement name
        byte[] stmtNameBytes = null;
        if (stmtName != null) {
            // The statement name is encoded with the platform default charset by getBytes, while
            // the portal name comes already encoded from Portal.
            stmtNameBytes = stmtName.getBytes();
        }

        byte[] portalNameBytes = portal.getEncodedPortalName();
        long msgLength = 0; // Total Backend message size so far (in bytes)
        Object v = null;
        Parameter[] parameter = ((AbstractJdbc2Statement) statement).parameters;

        // Below protocol 30300 a batch is still bound as a single row: batchs stays 1 and only row
        // 0 is used.
        int batchs = 1;
        if (batch != null
                && ((AbstractJdbc2Connection) connection)
                        .getKBProtocolVersion() >= 30300) {
            batchs = batch.size();
            m_binds = (Object[]) ((Object[]) batch.elementAt(0))[1];
        }
        int indexArray = 0;

        // odaTypes holds one type id per bound value. Plain statements copy it from parameters by
        // index; function and procedure calls fill it from parameters flagged isQuestionMark whose
        // parIOType is not 5, with subIndex carrying on across iterations.
        int odaTypes[] = new int[m_binds.length];
        int subIndex = 0;
        for (int i = 0; i < m_binds.length; i++) {
            if (((AbstractJdbc2Statement) statement).isFunction
                    || ((AbstractJdbc2Statement) statement).isProcedure) {
                for (; subIndex < parameter.length && indexArray < m_binds.length; subIndex++) {
                    if (parameter[subIndex].isQuestionMark
                            && parameter[subIndex].parIOType != 5) {
                        odaTypes[indexArray] = parameter[subIndex].parKDBType;
                        indexArray++;
                        subIndex++;
                        break;
                    }
                }
            } else {
                odaTypes[i] = parameter[i].parKDBType;
            }
        }

        // Sizing pass over every row: each value costs a 4-byte length plus its bytes, or only the
        // 4 bytes when conversion gives null.
        for (int j = 0; j < batchs; j++) {
            if (batch != null) {
                m_binds = (Object[]) ((Object[]) batch.elementAt(j))[1];
            }

            //add 4 for each parameter length plus the parameter bytes
            for (int i = 0; i < m_binds.length; i++) {
                byte vs[] = DataConverter.convertObjectToBytes(m_binds[i],
                        odaTypes[i], connection.getEncoding());
                if (vs == null)
                    msgLength += 4;
                else
                    msgLength += 4L + vs.length;
            }
        }

        // 4 for the length, portal name and terminator, statement name and terminator, 2 for the
        // format-code count, 2 per code, 2 for the value count, the values, and 2 for the
        // result-format count. An 8-byte portal, a 5-byte statement name and two 4-byte values in
        // one row give 4+9+6+2+4+2+16+2 = 45, or 49 with the row count from 30300.
        msgLength = 4 + (portalNameBytes == null ? 0 : portalNameBytes.length) + 1
                + (stmtNameBytes == null ? 0 : stmtNameBytes.length) + 1
                + 2 + ((long) m_binds.length) * 2 + 2 + msgLength + 2;

        if (connection.getKBProtocolVersion() >= 30300)
            msgLength += 4;
        // Messages over 1073741823 bytes are refused before any byte of the Bind is written.
        if (msgLength > 1073741823L)
            throw new KSQLException(
                    "Bind message length {0} too long.  This can be caused by very large or incorrect length specifications on InputStream parameters.",
                    new Long(msgLength));

        KB_Stream.SendChar('B'); // Bind
        KB_Stream.SendInteger((int) msgLength, 4); // Message size
        if (portalNameBytes != null) {
            KB_Stream.Send(portalNameBytes); // Destination portal name
        }
        KB_Stream.SendChar(0);
        if (stmtNameBytes != null) {
            KB_Stream.Send(stmtNameBytes); // Source prepared statement name
        }
        KB_Stream.SendChar(0);
        KB_Stream.SendInteger(m_binds.length, 2);
        // Format codes per value: ids 90 and 91 are always binary, id 142 is binary only when the
        // value is a byte[], and anything else follows Field.isBinary for the id.
        for (int i = 0; i < m_binds.length; i++) {
            if (odaTypes[i] == 90 || odaTypes[i] == 91)
                KB_Stream.SendInteger(Field.FORMAT_TYPE_BINARY, 2);
            else if (odaTypes[i] == 142 && m_binds[i] instanceof byte[])
                KB_Stream.SendInteger(Field.FORMAT_TYPE_BINARY, 2);
            else
                KB_Stream.SendInteger(
                        Field.isBinary(new Oid(odaTypes[i])) ? Field.FORMAT_TYPE_BINARY : Field.FORMAT_TYPE_TEXT, 2);
        }

        if (connection.getKBProtocolVersion() >= 30300)
            KB_Stream.SendInteger(batchs, 4);

        // The value count is written once for all rows, so every batch row must have as many
        // values as row 0.
        KB_Stream.SendInteger(m_binds.length, 2);
        KSQLException eError = null;
        for (int j = 0; j < batchs; j++) {
            if (batch != null) {
                m_binds = (Object[]) ((Object[]) batch.elementAt(j))[1];
                m_binds_isSet = (boolean[]) ((Object[]) batch.elementAt(j))[2];
            }
            // An unset parameter is recorded in eError instead of being thrown, so writing goes
            // on; the last error recorded is thrown after the final field.
            for (int i = 0; i < m_binds_isSet.length; i++) {
                if (!m_binds_isSet[i]) {
                    eError = new KSQLException("kingbase.prep.param",
                            new Integer(i + 1));
                    break;
                }
            }

            try {
                for (int i = 0; i < m_binds.length; i++) {
                    // A null value is sent as length -1 with no bytes, as is a value whose
                    // conversion gives null.
                    if (m_binds[i] == null) {
                        KB_Stream.SendInteger(-1, 4);
                    } else {
                        byte vs[] = DataConverter.convertObjectToBytes(
                                m_binds[i], odaTypes[i],
                                connection.getEncoding());
                        if (vs == null)
                            KB_Stream.SendInteger(-1, 4);
                        else {
                            KB_Stream.SendInteger(vs.length, 4);
                            KB_Stream.Send(vs, vs.length);
                        }
                    }
                }
            } catch (IOException ioe) {
                eError = new KSQLException("kingbase.con.ioerror", ioe);
            }
            catch (SQLException sqle) {
                eError = (KSQLException) sqle;
            }
        }

        // Zero result-format codes close the message, and only then is a held error thrown.
        KB_Stream.SendInteger(0, 2); // # of rsltTypes and RsltTypeN's
        if (eError != null) {
            throw eError;
        }
    }

    /**
     * Describe message: 'D', a length of 4 + 1 type byte + name + terminator, then the type, the
     * name and a zero byte. Callers pass 'P' for a portal or 'S' for a statement; a following Sync
     * sends it.
     */
    private void sendDescribe(byte[] name, byte type) throws IOException {
        int encodedsize = 0;
        int msgSize;

        encodedsize = name == null ? 0 : name.length;
        msgSize = 5 + encodedsize + 1;

        KB_Stream.SendChar('D');
        KB_Stream.SendInteger(msgSize, 4);
        KB_Stream.SendChar(type);
        if (name != null) {
            KB_Stream.Send(name);
        }
        KB_Stream.SendChar(0);
    }

    /**
     * Names the statement and sends Parse with the SQL rebuilt around numbered placeholders. A
     * statement that already has a name counts as parsed and nothing is sent, so each name is
     * parsed at most once.
     */
    private void sendParse() throws SQLException {
        // Already parsed when the statement has a name
        try {
            if (statement.getStatementName() != null) {
                return;
            }

            statement.makeStatementName();
            final byte[] stmtName = statement.getStatementName().getBytes();

            // Total size of the message header, including the length field
            int size = 0;
            int i = 0;
            int j = 0;

            // Fragments and placeholders alternate in 2 * binds + 1 pieces: fragments "select *
            // from t where a=", " and b=" and "" with two values become "select * from t where
            // a=$1 and b=$2". There must be one more fragment than values.
            byte[][] mTemplates = new byte[m_binds.length * 2 + 1][];
            int totalMLen = 0;

            Encoding er = connection.getEncoding();
            // The type byte goes out before the length is known; nothing is flushed until the
            // caller's Sync.
            KB_Stream.SendChar('P');
            for (i = 0; i < m_binds.length; i++) {
                mTemplates[j] = er.encode(m_sqlFrags[i]);
                totalMLen += mTemplates[j].length;
                j++;
                mTemplates[j] = er.encode("$" + (i + 1));
                totalMLen += mTemplates[j].length;
                j++;
            }
            mTemplates[j] = er.encode(m_sqlFrags[i]);
            totalMLen += mTemplates[j].length;

            // 4 for the length, the name and its zero byte, the body and its zero byte, and 2 for
            // the parameter-type count, which is sent as 0.
            size = 4 + (stmtName == null ? 0 : stmtName.length) + 1 + totalMLen
                    + 1 + 2;

            KB_Stream.SendInteger(size, 4); // Message size
            if (stmtName != null) {
                KB_Stream.Send(stmtName); // Statement name
            }

            KB_Stream.SendChar(0); // End of statement name

            for (i = 0; i < mTemplates.length; i++) {
                KB_Stream.Send(mTemplates[i]); // Statement body
            }

            KB_Stream.SendChar(0); // End of statement body
            KB_Stream.SendInteger(0, 2); // # of parameter data types specified (= 0)
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Sends the whole query as one text message, each value inlined through toString and a null
     * value as the word null; no quoting is added here, so values appear in the SQL exactly as
     * their text.
     */
    private void sendSimpleQuery() throws SQLException {
        try {
            byte[][] result = new byte[m_binds.length * 2 + 1][];
            int k = 0;
            int size = 4; // length field
            Encoding er = connection.getEncoding();
            KB_Stream.SendChar('Q');
            for (int i = 0; i < m_binds.length; i++) {
                result[k] = er.encode(m_sqlFrags[i]);
                size += result[k].length;
                k++;
                if (m_binds[i] == null) {
                    result[k] = er.encode("null");
                } else {
                    result[k] = er.encode(m_binds[i].toString());
                }
                size += result[k].length;
                k++;
            }
            // The fragment after the last value closes the text, so two values use fragments 0, 1
            // and 2.
            result[k] = er.encode(m_sqlFrags[m_binds.length]);
            size += result[k].length;

            //add beginMessage for implicit transcation
            if (!connection.getAutoCommit()
                    && !connection.getIsBegin()
                    && ((result.length >= 1)
                            && !(m_sqlFrags[0].equalsIgnoreCase("begin") || m_sqlFrags[0]
                                    .toString().equalsIgnoreCase("begin;")))) {
                // The 'Q' already written becomes the type byte of the begin query:
                // sendBeginMessage writes its length and text and reads its reply, and a fresh 'Q'
                // then starts the real query.
                this.sendBeginMessage();
                KB_Stream.SendChar('Q');
            }

            // size counts the length field and the text; one is added for the zero terminator,
            // e.g. 4 + 20 text bytes give 25.
            KB_Stream.SendInteger(size + 1, 4);

            for (int i = 0; i < result.length; i++) {
                KB_Stream.Send(result[i]);
            }
            KB_Stream.SendChar(0);
            KB_Stream.flush();
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Version-2 query: 'Q', then the text and a zero byte, with no length field. Values are
     * inlined with String.valueOf, so a null becomes the text null; every parameter must be set
     * first.
     */
    private void sendQueryPV2() throws SQLException {
        for (int i = 0; i < m_binds_isSet.length; i++)
            if (!m_binds_isSet[i])
                throw new KSQLException("kingbase.prep.param", new Integer(
                        i + 1));

        // Send query
        try {
            KB_Stream.SendChar('Q');
            //add beginMessage for implicit transcation
            if (!connection.getAutoCommit()
                    && !connection.getIsBegin()
                    && !(m_sqlFrags[0].equalsIgnoreCase("begin") || m_sqlFrags[0]
                            .toString().equalsIgnoreCase("begin;"))) {
                // As in sendSimpleQuery, the first 'Q' carries the begin text and its reply is
                // read before the real query's 'Q'.
                this.sendBeginMessagePV2();
                KB_Stream.SendChar('Q');
            }

            for (int i = 0; i < m_binds.length; i++) {
                KB_Stream.Send(connection.getEncoding()
                        .encode(m_sqlFrags[i]));
                KB_Stream.Send(connection.getEncoding().encode(
                        String.valueOf(m_binds[i])));
            }

            KB_Stream.Send(connection.getEncoding().encode(
                    m_sqlFrags[m_binds.length]));
            KB_Stream.SendChar(0);
            KB_Stream.flush();
        } catch (IOException e) {
            throw new KSQLException("kingbase.con.ioerror", e);
        }
    }

    /**
     * Rows beyond maxRows are still read off the stream, keeping it aligned, but not stored; with
     * maxRows 10 the 11th row is consumed and dropped.
     */
    private void receiveTuplePV3(boolean isBinary) throws SQLException {
        if (this.fields == null)
            throw new KSQLException("kingbase.con.tuple");
        byte[][] tuple = null;

        tuple = KB_Stream.ReceiveTuplePV3(this.fields.length, isBinary);

        if (isBinary) {
            binaryCursor = true;
        }

        if (this.maxRows == 0 || this.tuples.size() < this.maxRows) {
            this.tuples.addElement(tuple);
        }
    }

    /**
     * Same rule as receiveTuplePV3, using the version-2 row layout.
     */
    private void receiveTuplePV2(boolean isBinary) throws SQLException {
        if (this.fields == null)
            throw new KSQLException("kingbase.con.tuple");
        byte[][] tuple = null;

        tuple = KB_Stream.ReceiveTuplePV2(this.fields.length, isBinary);
        if (isBinary) {
            this.binaryCursor = true;
        }

        if (this.maxRows == 0 || this.tuples.size() < this.maxRows)
            this.tuples.addElement(tuple);
    }

    /**
     * The length counts itself and the zero terminator, so length - 5 bytes are the tag and one
     * more byte is dropped. A number that does not parse becomes kingbase.con.fathom with the tag
     * text.
     */
    private void receiveCommandStatusPV3() throws SQLException {
        int l_len = KB_Stream.ReceiveIntegerR(4);
        status = connection.getEncoding().decode(KB_Stream.Receive(l_len - 5));
        KB_Stream.Receive(1);

        // Now handle the update count correctly.
        try {
            // The update count is the tag's last token, e.g. "DELETE 4" gives 4 and "INSERT 0 3"
            // gives 3.
            if ((status.startsWith("INSERT") || status.startsWith("UPDATE")
                    || status.startsWith("DELETE") || status
                    .startsWith("MOVE"))
                    || status.startsWith("MERGE")) {
                update_count = Integer.parseInt(status.substring(1 + status
                        .lastIndexOf(' ')));
            }
            // For "EXECUTE INSERT 5 2" the count is 2 and the oid is the text between position 15
            // and the last space, here 5.
            if (status.startsWith("EXECUTE INSERT")
                    || status.startsWith("EXECUTE UPDATE")
                    || status.startsWith("EXECUTE DELETE")) {
                update_count = Integer.parseInt(status.substring(1 + status
                        .lastIndexOf(' ')));
                if (status.startsWith("EXECUTE INSERT")) {
                    int start = "EXECUTE INSERT".length() + 1;
                    int end = status.lastIndexOf(' ');
                    insert_oid = Long.parseLong(status.substring(start, end));
                }
            }
            // For "INSERT 0 3" the oid is the text between the first and last spaces, here 0.
            if (status.startsWith("INSERT")) {
                insert_oid = Long.parseLong(status.substring(1 + status
                        .indexOf(' '), status.lastIndexOf(' '))); // Get the oid returned.
            }
            if (status.startsWith("BEGIN")) {
                connection.setIsBegin(true);
            }
            // BEGIN sets the connection's transaction flag; COMMIT and ROLLBACK clear it, but
            // ROLLBACK TO SAVEPOINT leaves it.
            if ((status.startsWith("COMMIT") || status.startsWith("ROLLBACK"))
                    && !status.startsWith("ROLLBACK TO SAVEPOINT")) {
                connection.setIsBegin(false);
            }
            // A pending savepoint flag is cleared by a SAVEPOINT, ROLLBACK TO SAVEPOINT or RELEASE
            // tag.
            if (connection.hasSavepoint()
                    && (status.startsWith("SAVEPOINT")
                            || status.startsWith("ROLLBACK TO SAVEPOINT") || status
                            .startsWith("RELEASE"))) {
                connection.setHasSavepoint(false);
            }

            // Only a tag of exactly three tokens sets fetchPosition, from its third token; a
            // two-token tag such as "FETCH 5" leaves it unchanged.
            if (status.startsWith("FETCH") || status.startsWith("MOVE")) {
                StringTokenizer counter = new StringTokenizer(status);
                String[] count = new String[counter.countTokens()];
                int i = 0;
                while (counter.hasMoreTokens()) {
                    count[i] = counter.nextToken();
                    i++;
                }
                if (count.length == 3) {
                    fetchPosition = Integer.parseInt(count[2]);
                }
            }
        } catch (NumberFormatException nfe) {
            throw new KSQLException("kingbase.con.fathom", status);
        }
    }

    /**
     * Version-2 tags are zero-terminated strings with no length. Parsing matches the version-3
     * reader, except that EXECUTE INSERT gives no oid and savepoint tags and FETCH or MOVE
     * positions are not handled.
     */
    private void receiveCommandStatusPV2() throws SQLException {
        status = KB_Stream.ReceiveString(connection.getEncoding());

        // Now handle the update count correctly.
        try {
            if ((status.startsWith("INSERT") || status.startsWith("UPDATE")
                    || status.startsWith("DELETE") || status
                    .startsWith("MOVE"))
                    || status.startsWith("MERGE")) {
                update_count = Integer.parseInt(status.substring(1 + status
                        .lastIndexOf(' ')));
            }
            if (status.startsWith("EXECUTE INSERT")
                    || status.startsWith("EXECUTE UPDATE")
                    || status.startsWith("EXECUTE DELETE")) {
                update_count = Integer.parseInt(status.substring(1 + status
                        .lastIndexOf(' ')));
            }
            if (status.startsWith("INSERT")) {
                insert_oid = Long.parseLong(status.substring(1 + status
                        .indexOf(' '), status.lastIndexOf(' '))); // Get the oid returned.
            }
            if (status.startsWith("BEGIN")) {
                connection.setIsBegin(true);
            }
            if ((status.startsWith("COMMIT") || status.startsWith("ROLLBACK"))
                    && !status.startsWith("ROLLBACK TO SAVEPOINT")) {
                connection.setIsBegin(false);
            }

        } catch (NumberFormatException nfe) {
            throw new KSQLException("kingbase.con.fathom", status);
        }
    }

    /**
     * Receive the field descriptions from the back end.
     */
    private void receiveFieldsPV31() throws SQLException {
        // Clearing tuples first keeps rows from an earlier description out of the result.
        this.tuples.clear();
        String name;
        Oid tableOid;
        Oid typeOid;
        int oidBytes;
        // The length is read and discarded; the body is parsed column by column.
        KB_Stream.ReceiveIntegerR(4); // Message  size (w/ length)

        this.fields = new Field[KB_Stream.ReceiveIntegerR(2)]; // # of fields

        for (int i = 0; i < this.fields.length; i++) {
            name = KB_Stream.ReceiveString(connection.getEncoding()); // Field name
            // Per column the layout is name, table oid, 2-byte column number, type oid, 2-byte
            // length, 4-byte modifier, 1-byte nullability and 2-byte format code, with the oid
            // width taken from the connection.
            oidBytes = connection.getOidBytes();
            tableOid = new Oid(KB_Stream.Receive(oidBytes), oidBytes);
            int columnNumber = KB_Stream.ReceiveIntegerR(2);
            typeOid = new Oid(KB_Stream.Receive(oidBytes), oidBytes);
            int length = KB_Stream.ReceiveIntegerR(2);
            int typeModifier = KB_Stream.ReceiveIntegerR(4);
            int isNull = KB_Stream.ReceiveIntegerR(1);
            int formatCode = KB_Stream.ReceiveIntegerR(2);

            boolean isLongvarchar = false;
            // Type oid 26 with modifier -2 or -3 is flagged isLongvarchar and stored with modifier -1.
            if (typeOid.getIntValue() == 26
                    && (typeModifier == -2 || typeModifier == -3)) {
                isLongvarchar = true;
                typeModifier = -1;
            }
            // Any other modifier below -1 is stored as its magnitude, so -5 becomes 5.
            if (typeModifier < -1) {
                typeModifier = Math.abs(typeModifier);
            }
            // Only at protocol 30200 is a mixed format code resolved per column: binary when
            // Field.isBinary accepts the type oid, text otherwise.
            if (((AbstractJdbc2Connection) connection)
                    .getKBProtocolVersion() == 30200) {
                // Infer the format code from the type
                if (formatCode == Field.FORMAT_TYPE_MIXED) {
                    if (Field.isBinary(typeOid)) {
                        formatCode = Field.FORMAT_TYPE_BINARY; // Binary format
                    } else {
                        formatCode = Field.FORMAT_TYPE_TEXT; // Text format
                    }
                }
            }

            this.fields[i] = new Field(tableOid, columnNumber, connection, name, typeOid,
                    length, typeModifier, formatCode, isNull, isLongvarchar);
        }

    }

    /**
     * The table oid and format code are read only to advance the stream. The field is built from
     * name, type oid, length and modifier.
     */
    private void receiveFieldsPV3() throws SQLException {
        // The layout matches receiveFieldsPV31 without the nullability byte.
        this.tuples.clear();
        String name;
        Oid tableOid;
        Oid typeOid;
        int columnNumber, length;
        int oidBytes;
        KB_Stream.ReceiveIntegerR(4); // Message  size (w/ length)

        this.fields = new Field[KB_Stream.ReceiveIntegerR(2)]; // # of fields

        for (int i = 0; i < this.fields.length; i++) {
            name = KB_Stream.ReceiveString(connection.getEncoding()); // Field name
            oidBytes = connection.getOidBytes();
            tableOid = new Oid(KB_Stream.Receive(oidBytes), oidBytes);
            columnNumber = KB_Stream.ReceiveIntegerR(2);
            typeOid = new Oid(KB_Stream.Receive(oidBytes), oidBytes);
            length = KB_Stream.ReceiveIntegerR(2);
            int typeModifier = KB_Stream.ReceiveIntegerR(4);
            int formatCode = KB_Stream.ReceiveIntegerR(2);

            // As in receiveFieldsPV31, a modifier below -1 is stored as its magnitude, e.g. -4
            // becomes 4, while -1 stays.
            if (typeModifier < -1) {
                typeModifier = Math.abs(typeModifier);
            }

            this.fields[i] = new Field(connection, name, typeOid, length,
                    typeModifier);
        }

    }

    /**
     * Version-2 field description: a 2-byte count, then per column a name, type oid, 2-byte length
     * and 4-byte modifier, with no table oid, column number or format code.
     */
    private void receiveFieldsPV2() throws SQLException {
        this.tuples.clear();
        String name;
        Oid typeOid;
        int oidBytes;
        int length;

        // A second description in the same reply fails with kingbase.con.multres.
        if (this.fields != null)
            throw new KSQLException("kingbase.con.multres");

        this.fields = new Field[KB_Stream.ReceiveIntegerR(2)]; // # of fields

        for (int i = 0; i < this.fields.length; i++) {
            name = KB_Stream.ReceiveString(connection.getEncoding());
            oidBytes = connection.getOidBytes();
            typeOid = new Oid(KB_Stream.Receive(oidBytes), oidBytes);

            length = KB_Stream.ReceiveIntegerR(2);
            int typeModifier = KB_Stream.ReceiveIntegerR(4);

            if (typeModifier < -1) {
                typeModifier = Math.abs(typeModifier);
            }

            this.fields[i] = new Field(connection, name, typeOid, length,
                    typeModifier);
        }
    }

    /**
     * The parameters a ParameterDescription describes, those of the placeholders: a function
     * call's statement keeps its return value first, before them.
     */
    private static Parameter[] describedParameters(BaseStatement statement) {
        AbstractJdbc2Statement s = (AbstractJdbc2Statement) statement;
        Parameter[] parameter = s.getParameter();
        if (!s.isFunction)
            return parameter;
        // A function call drops entry 0, so a call with three entries describes two placeholders,
        // entries 1 and 2 becoming 0 and 1.
        Parameter[] placeholders = new Parameter[parameter.length - 1];
        System.arraycopy(parameter, 1, placeholders, 0, placeholders.length);
        return placeholders;
    }

    /**
     * Fetches parameter and column metadata for a statement already parsed on the server under its
     * name; only Describe and Sync are sent.
     */
    public static void getParameterMetaData(BaseStatement statement)
            throws SQLException {
        QueryExecutor executor = new QueryExecutor();
        executor.statement = statement;
        executor.connection = statement.getKBConnection();
        executor.KB_Stream = executor.connection.getKBStream();

        executor.receiveMetaData();
    }

    /**
     * Describes the named statement and reads the reply: parameter types fill the statement's
     * Parameter entries, and a row description builds a result set whose metadata goes to the
     * statement. Any server error is thrown after ready-for-query.
     */
    private void receiveMetaData() throws SQLException {
        synchronized (this.KB_Stream) {
            try {
                int c;
                boolean endQuery = false;
                StringBuffer errorMsg = null;
                StringBuffer warnMsg = null;
                StringBuffer sqlState = null;
                // The name is encoded with the connection encoding here, while sendParse encodes
                // it with getBytes.
                byte[] statementNameArray = connection.getEncoding().encode(
                        statement.getStatementName());
                int count = 0;
                Parameter[] parameter = describedParameters(statement);

                sendDescribe(statementNameArray, (byte) 'S');

                sendSync();
                while (!endQuery) {
                    c = KB_Stream.ReceiveChar();
                    switch (c) {

                    // Completion messages, including Parse's reply when called from
                    // parseForMetaData, carry only a length.
                    case '1':
                        KB_Stream.ReceiveInteger(4);
                        break;
                    case '2':
                        KB_Stream.ReceiveInteger(4);
                        break;
                    case '3':
                        KB_Stream.ReceiveInteger(4);
                        break;

                    case 'E':
                        // Error Message
                        // Handled below
                        errorMsg = new StringBuffer();
                        sqlState = new StringBuffer();
                        receiveErrorAndWarning(errorMsg, null, sqlState, 'E');
                        break;

                    //These are returned directly as WARNINGS
                    case 'N': // Error notices are sent with the same format
                        StringBuffer msg2Buf = new StringBuffer();
                        sqlState = new StringBuffer();
                        receiveErrorAndWarning(null, msg2Buf, sqlState, 'N');
                        statement.addWarning(msg2Buf.toString(), sqlState
                                .toString());
                        break;

                    case 'T':
                        // The 30100-and-later column layout is always used here, whatever the
                        // protocol version.
                        receiveFieldsPV31();
                        break;
                    case 'Z':
                        if (KB_Stream.ReceiveIntegerR(4) != 5)
                            throw new KSQLException("kingbase.con.setup");

                        char l_tStatus = (char) KB_Stream.ReceiveChar();
                        endQuery = true;
                        break;
                    case 'n':
                        // 'n' means the statement returns no rows; fields stays null and no result
                        // set is built.
                        KB_Stream.ReceiveIntegerR(4);
                        break;
                    case 't': // ParameterDescription
                        // Read exactly as in processResultSetExtended: an oid per placeholder,
                        // plus precision and nullability from database version 40100.
                        KB_Stream.ReceiveIntegerR(4);
                        count = KB_Stream.ReceiveIntegerR(2);
                        int oidBytes;
                        for (int i = 0; i < count; i++) {
                            oidBytes = connection.getOidBytes();
                            Oid oid = new Oid(KB_Stream.Receive(oidBytes),
                                    oidBytes);
                            int precision = 0;
                            int nullable = 0;
                            if (connection.getDatabaseVersion() >= 40100) {
                                precision = KB_Stream.ReceiveIntegerR(4);
                                nullable = KB_Stream.ReceiveIntegerR(1);
                            }
                            parameter[i].parSQLType = oid.getIntValue();
                            parameter[i].parKDBType = oid.getIntValue();
                            parameter[i].parPrecision = precision;
                            parameter[i].nullable = nullable;
                        }
                        break;
                    default:
                        throw new KSQLException("kingbase.con.type",
                                new Character((char) c));
                    }

                }

                if (errorMsg != null) {
                    String err = errorMsg.toString();
                    throw new SQLException("[KingbaseES Server]" + err,
                            sqlState.toString(), 0);
                }
                // The same mapping to JDBC type, type name, nullability, precision and scale as in
                // processResultSetExtended.
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        Oid oid = new Oid(parameter[i].parSQLType, connection
                                .getOidBytes());
                        int precision = parameter[i].parPrecision;
                        int nullable = parameter[i].nullable;
                        HashMap typeMeta = null;
                        String pgType = connection.getPGType(oid);
                        int sqlType = connection.getSQLType(oid);
                        String typeName = KBTypeInfo.getDatabaseTypeName(oid,
                                precision, connection, pgType);
                        if (typeName.equalsIgnoreCase("TEXT")) {
                            typeName = "LONGVARCHAR";
                        } else if (typeName.equalsIgnoreCase("BYTEA")) {
                            typeName = "VARBINARY";
                        }
                        // A mode already set on the parameter is kept; only an unset one (0)
                        // becomes 1.
                        if (parameter[i].parIOType == 0)
                            parameter[i].parIOType = 1;
                        parameter[i].parSQLType = sqlType;
                        parameter[i].parSYSTypeName = typeName;
                        if (nullable == 2)
                            parameter[i].nullable = ParameterMetaData.parameterNullableUnknown;
                        else
                            parameter[i].nullable = (nullable > 0 ? ParameterMetaData.parameterNoNulls : ParameterMetaData.parameterNullable);
                        typeMeta = KBTypeInfo.getTypeMetaData(sqlType,
                                precision, connection.getVarhdrsz());
                        parameter[i].parPrecision = (Integer) typeMeta
                                .get("precision");
                        parameter[i].parScale = (Integer) typeMeta.get("scale");
                    }
                }

                // Only a row description yields a result set here; it has columns but no rows,
                // since nothing was executed.
                if (this.fields != null) {
                    if (this.rs != null) {
                        rs.reInit(this.fields, this.tuples, this.status,
                                this.update_count, this.insert_oid,
                                this.binaryCursor);
                    } else {
                        rs = statement.createResultSet(fields, tuples, status,
                                update_count, insert_oid, binaryCursor);
                    }
                    statement.setResultSetMetaData(rs.getMetaData());
                }
            } catch (IOException e) {
                throw new KSQLException("kingbase.con.ioerror", e);
            }
        }
    }

    private String reportErrorPosition(int p) {
        int line = 1;
        String query = QueryExecutor.getQuery();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '\r' || c == '\n') {
                if (i >= p)
                    break;
                line++;
            }
        }

        return " Line ".concat(Integer.toString(line)).concat(" at SQL statement");
    }

    /**
     * Reads the body of an error or notice: a 4-byte length, then fields each made of a type byte
     * and a zero-terminated string, ending at a zero type byte. For 'E' the severity, 'W', 'q'
     * text, message, line, position and hints are joined in that order into errorMsg; for 'N' only
     * message and hints go to warnMsg. The 'C' field is appended to sqlState.
     */
    private void receiveErrorAndWarning(StringBuffer errorMsg,
            StringBuffer warnMsg, StringBuffer sqlState, char errorOrNotice)
            throws SQLException {
        StringBuffer pgDetail = new StringBuffer();
        int l_len = KB_Stream.ReceiveIntegerR(4);
        String tSeverity = null, tLine = null, tPosition = null, tQuery = null, tMessage = null, tWhere = null;
        char tType;
        int msgLen = l_len - 4;
        while ((tType = (char) KB_Stream.ReceiveChar()) != 0 && msgLen > 0) {
            String message = KB_Stream.ReceiveString(connection.getEncoding());

            // Update counter to ensure the correct number of bytes are
            //  read
            if (message != null && message.length() > 0) {
                // msgLen drops by the string's length plus one per field, and the loop also stops
                // once it reaches zero.
                msgLen -= (1 + message.length());
            } else {
                msgLen--;
            }
            if (tType == 'p') {
                tPosition = " at character " + message + " column";
            }
            if (tType == 'q') {
                tQuery = "\n> " + message + "\n";
            }
            if (tType == 'P') {
                // 'P' is parsed as an integer and turned into a line number through
                // reportErrorPosition, which uses the static query text.
                tLine = reportErrorPosition(Integer.parseInt(message));
            }
            if (tType == 'W') {
                tWhere = message;
            }
            if (tType == 'S') {
                // Severity is kept with ": " added, e.g. "ERROR: ".
                tSeverity = message += ": ";
            }
            if (tType == 'M') {
                tMessage = message;
            } else if (tType == 'C') {
                sqlState.append(message);
            }
            if (tType == 'H') {
                pgDetail.append("\n" + "HINT: " + message);
            }
        }

        if (errorMsg != null && errorOrNotice == 'E') {
            if (tSeverity != null) {
                errorMsg.append(tSeverity);
            }
            if (tWhere != null) {
                errorMsg.append(tWhere);
            }
            if (tQuery != null) {
                errorMsg.append(tQuery);
            }
            if (tMessage != null) {
                errorMsg.append(tMessage);
            }
            if (tLine != null) {
                errorMsg.append(tLine);
            }
            if (tPosition != null) {
                errorMsg.append(tPosition);
            }
            if (pgDetail != null) {
                errorMsg.append(pgDetail);
            }
        } else if (warnMsg != null && errorOrNotice == 'N') {
            // A missing message adds nothing, so a notice with only hints yields just the hint
            // lines.
            warnMsg.append(tMessage == null ? "" : tMessage).append(pgDetail);
        }
    }

    /**
     * Writes the body of a begin query after the caller's 'Q': length 11 is 4 for itself, the six
     * characters of "begin;" and a zero terminator. Its reply is read to ready-for-query so the
     * stream is clear for the real query, and the BEGIN tag sets the transaction flag through
     * receiveCommandStatusPV3.
     */
    private void sendBeginMessage() throws SQLException {
        int c;
        boolean endQuery = false;
        StringBuffer errorMsg = null;
        StringBuffer warnMsg = null;
        StringBuffer sqlState = null;
        try {
            Encoding er = connection.getEncoding();
            KB_Stream.SendInteger(11, 4);
            KB_Stream.Send(er.encode("begin;"));
            KB_Stream.SendChar(0);
            KB_Stream.flush();
            while (!endQuery) {
                c = KB_Stream.ReceiveChar();
                switch (c) {
                case 'A': // Asynchronous Notify
                    int pid = KB_Stream.ReceiveInteger(4);
                    String msg = KB_Stream.ReceiveString(connection
                            .getEncoding());
                    connection.addNotification(new Notification(msg, pid));
                    break;

                case 'B': //Binary Data Tansfer
                    receiveTuplePV3(true);
                    break;
                case 'D': //Text Data Transfer
                    receiveTuplePV3(false);
                    break;

                case 'E':
                    // Error Message
                    // Handled below
                    errorMsg = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(errorMsg, null, sqlState, 'E');
                    break;
                case 'C': // Command Status
                    receiveCommandStatusPV3();
                    break;
                case 'I': // Empty Query
                    // Only the length of the empty-query message is read here.
                    int l_len = KB_Stream.ReceiveIntegerR(4);
                    break;

                //These are returned directly as WARNINGS
                case 'N': // Error notices are sent with the same format
                    StringBuffer msg2Buf = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(null, msg2Buf, sqlState, 'N');
                    statement.addWarning(msg2Buf.toString(), sqlState
                            .toString());
                    break;

                case 'P': // Portal Name
                    String pName = KB_Stream.ReceiveString(connection
                            .getEncoding());
                    break;

                case 'T':
                    if (((AbstractJdbc2Connection) connection)
                            .getKBProtocolVersion() >= 30100)
                        receiveFieldsPV31();
                    else
                        receiveFieldsPV3();
                    break;
                case 'Z':
                    if (KB_Stream.ReceiveIntegerR(4) != 5)
                        throw new KSQLException("kingbase.con.setup");

                    char l_tStatus = (char) KB_Stream.ReceiveChar();
                    endQuery = true;
                    break;
                case 'S':
                    int l_len1 = KB_Stream.ReceiveIntegerR(4);
                    String value = connection
                            .getEncoding()
                            .decode(KB_Stream.Receive(l_len1 - 4));
                    if (Driver.isDebug) {
                        Driver.debug("ParameterStatus=" + value);
                        Driver.logStream.flush();
                    }
                    break;
                default:
                    throw new KSQLException("kingbase.con.type",
                            new Character((char) c));
                } //end switch
            } //end while
            // Any server error is thrown only after the reply is read.
            if (errorMsg != null) {
                String err = errorMsg.toString();
                throw new SQLException("[Kingbase Server]" + err, sqlState
                        .toString(), 0);
            }
        } catch (Exception socketError) {
            throw new KSQLException("kingbase.con.ioerror", socketError);
        }
    }

    /**
     * Version-2 begin: the caller has written 'Q'; this sends "begin;" and a zero byte, then reads
     * until 'Z'. Errors are collected as plain strings and thrown with a null SQLState, and as in
     * sendBeginMessage every exception is rethrown as kingbase.con.ioerror.
     */
    private void sendBeginMessagePV2() throws SQLException {
        int c;
        StringBuffer errorMsg = null;
        String sqlState = null;
        try {
            Encoding er = connection.getEncoding();
            KB_Stream.Send(er.encode("begin;"));
            KB_Stream.SendChar(0);
            KB_Stream.flush();
            if (Driver.isDebug) {
                Driver.debug("SQL: BEGIN;");
                Driver.logStream.flush();
            }

            boolean fetchingDone = false;

            while (!fetchingDone) {
                c = KB_Stream.ReceiveChar();
                switch (c) {
                case 'A': // Asynchronous Notify
                    int pid = KB_Stream.ReceiveInteger(4);
                    String msg = KB_Stream.ReceiveString(connection
                            .getEncoding());
                    connection.addNotification(new Notification(msg, pid));
                    break;

                case 'B': // Binary Data Transfer
                    receiveTuplePV2(true);
                    break;
                case 'D': // Text Data Transfer
                    receiveTuplePV2(false);
                    break;

                case 'E':
                    // Error Message
                    // Handled below
                    if (errorMsg == null)
                        errorMsg = new StringBuffer();
                    errorMsg.append(KB_Stream.ReceiveString(connection
                            .getEncoding()));
                    break;
                case 'C': // Command Status
                    receiveCommandStatusPV2();
                    break;
                case 'I': // Empty Query
                    // The empty-query reply's single trailing byte is consumed.
                    int l_len = KB_Stream.ReceiveChar();
                    break;

                //These are returned directly as WARNINGS
                case 'N': // Error notices are sent with the same format
                    statement.addWarning(KB_Stream
                            .ReceiveString(connection.getEncoding()), null);
                    break;

                case 'P': // Portal Name
                    String pName = KB_Stream.ReceiveString(connection
                            .getEncoding());
                    break;

                case 'T':
                    receiveFieldsPV2();
                    break;
                case 'Z':
                    fetchingDone = true;
                    break;
                default:
                    throw new KSQLException("kingbase.con.type",
                            new Character((char) c));
                } //end switch
            } //end while
            if (errorMsg != null) {
                String err = errorMsg.toString();
                throw new SQLException("[Kingbase Server]" + err, sqlState, 0);
            }
        } catch (Exception socketError) {
            throw new KSQLException("kingbase.con.ioerror", socketError);
        }
    }

    /**
     * Closes the statement's server-side prepared statement with Close 'S' and Sync, then reads
     * until ready-for-query, where '3' is the close completion. Calling it points this executor's
     * statement, connection and stream at the given statement.
     */
    public void closeStatementExtended(AbstractJdbc2Statement statement)
            throws SQLException {
        int c;
        boolean endQuery = false;
        StringBuffer errorMsg = null;
        StringBuffer warnMsg = null;
        StringBuffer sqlState = null;
        String name = statement.getStatementName();
        this.statement = statement;
        this.connection = statement.getKBConnection();
        this.KB_Stream = this.connection.getKBStream();
        synchronized (this.KB_Stream) {
            // A null name is sent as the zero terminator alone.
            byte[] nameBuf = (name == null) ? null : name.getBytes();
            sendClose(nameBuf, (byte) 'S');

            sendSync();

            while (!endQuery) {
                c = KB_Stream.ReceiveChar();
                switch (c) {

                case 'E':
                    // Error Message
                    // Handled below
                    errorMsg = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(errorMsg, null, sqlState, 'E');
                    break;
                case 'N': // Error notices are sent with the same format
                    StringBuffer msg2Buf = new StringBuffer();
                    sqlState = new StringBuffer();
                    receiveErrorAndWarning(null, msg2Buf, sqlState, 'N');
                    this.statement.addWarning(msg2Buf.toString(), sqlState
                            .toString());
                    break;
                case 'Z':
                    if (KB_Stream.ReceiveIntegerR(4) != 5)
                        throw new KSQLException("kingbase.con.setup");

                    char l_tStatus = (char) KB_Stream.ReceiveChar();
                    endQuery = true;
                    break;
                case '3':
                    KB_Stream.ReceiveInteger(4);
                    break;
                default:
                    throw new KSQLException("kingbase.con.type",
                            new Character((char) c));
                }
            }

            if (errorMsg != null) {
                String err = errorMsg.toString();
                throw new SQLException("[KingbaseES Server]" + err,
                        sqlState.toString(), 0);
            }
        }

    }

    /**
     * Parses the SQL on the server and describes it in one locked exchange: Parse, Describe and
     * Sync go out back to back, and receiveMetaData reads every reply, Parse's included.
     * isParseSended is set so sendQueryPV3 does not parse the statement again.
     */
    public static void parseForMetaData(String[] sqlFrags, Object[] m_binds,
            boolean[] m_binds_isSet, BaseStatement statement)
            throws SQLException {
        QueryExecutor executor = new QueryExecutor();
        executor.statement = statement;
        executor.connection = statement.getKBConnection();
        executor.KB_Stream = executor.connection.getKBStream();
        executor.m_binds = m_binds;
        executor.m_binds_isSet = m_binds_isSet;
        executor.m_sqlFrags = sqlFrags;
        synchronized (executor.KB_Stream) {
            executor.sendParse();
            ((AbstractJdbc3Statement) executor.statement).isParseSended = true;
            executor.receiveMetaData();
        }
    }

}
