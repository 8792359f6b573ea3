/*
 * Runs SQL for plain, prepared and callable statements over one connection. The constructor with
 * SQL calls prepare, which uses plainFrags to process escapes and add RETURNING, then cuts
 * preparedSQL at its placeholders; the setters then store each value through bind. execute passes
 * the fragments and values to executeFrags, which may add a row-key column, may wrap a SELECT in
 * DECLARE and FETCH, sets a statement savepoint and calls QueryExecutor; setResult then turns the
 * answer into result, hasResultSet, updateCount and generatedKeys. The callable getters use
 * checkIndex to map a parameter to a column of that result, and resolveCall reads the routine's
 * argument modes from the catalog. These methods share result and its flags, so prepare runs
 * before the setters, and the getters run only after an execution.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.core.QueryExecutor;
import com.mirozo.util.DataConverter;
import com.mirozo.util.KBobject;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * Statement, prepared statement and the index-based part of the callable statement.
 * <p>
 * The SQL is kept as fragments around its '?' placeholders (m_sqlFrags has one more entry than
 * m_binds). On the server-prepare path (UseServerPrepare, UseExtendedProtocol and
 * ExecutePreparedStatement all on) the binds hold raw values that go in a Bind message; on every
 * other path they hold ready SQL literals that QueryExecutor pastes between the fragments.
 */
public abstract class AbstractJdbc2Statement implements BaseStatement
{
    /**
     * Supplies the fetch size and escape defaults, and the server-prepare switches that bind() and
     * isServerPrepare() read on every call.
     */
    protected AbstractJdbc2Connection connection;

    /**
     * One entry per parameter (the return value of a {? = call ..} included); null for a plain
     * statement. Filled with the server's types by a Describe at prepare time.
     */
    public Parameter[] parameters;

    /**
     * The last result; for a callable statement the row of returned values.
     */
    public BaseResultSet result;

    /**
     * Set only by close(); checkClosed() turns calls made afterwards into an error, and close()
     * returns at once when it is already set.
     */
    protected boolean isClosed = false;

    /**
     * The large object bound last by a stream or LOB setter.
     */
    public Oid UpdatedOrInsertedLargeObjOID;

    /**
     * Set by {? = call f(..)} and {call p(..)}.
     */
    public boolean isFunction = false;
    /**
     * plainFrags clears both flags before escapes are processed, so they describe only the latest
     * SQL. isFunction moves every caller index up by one, because the return value is parameter 1
     * and has no bind slot.
     */
    public boolean isProcedure = false;

    /**
     * Set once the SQL has been parsed on the server, so QueryExecutor sends no second Parse.
     */
    public boolean isParseSended = false;

    /**
     * The current result is read through a declared cursor.
     */
    public boolean isDelare = false;

    /**
     * For example 'a=? and b=?' gives the fragments 'a=', ' and b=' and ''. Placeholders inside
     * quotes or comments do not split the text.
     */
    protected String[] m_sqlFrags;
    /**
     * Indexed by the caller's index minus one, and minus one more for a function. Holds a raw Java
     * value or a SQL literal, depending on which path was in effect when bind() ran.
     */
    protected Object[] m_binds;
    /**
     * clearParameters resets it, and checkAllSet refuses to execute while any entry is false, so a
     * NULL value still needs an explicit setNull.
     */
    protected boolean[] m_binds_isSet;
    /**
     * The server type name of each value, such as INT4 or the type passed to setString. addBatch
     * copies it for each batch entry.
     */
    protected String[] m_bindTypes;

    /**
     * The SQL after escape processing, with its placeholders.
     */
    protected String preparedSQL;

    /**
     * The SQL as given, before generated-key columns are added to it.
     */
    protected String originalSQL;

    /**
     * Made by makeStatementName as S_ plus the connection's counter. It is null until then, and
     * null again after unprepare.
     */
    protected String statementName = null;
    /**
     * Grows only through incPortalID, which returns the new value, so the first portal gets 1.
     */
    protected int portalID = 0;
    /**
     * A chain built by addWarning; executeFrags resets it at the start of every execution.
     */
    protected SQLWarning warnings = null;
    /**
     * Set from outside through setResultSetMetaData. While it is null, getMetaData uses the
     * current result's metadata instead.
     */
    protected ResultSetMetaData rsmd = null;
    /**
     * Each entry is either the String[] from addBatch(String) or the Object[] of fragments,
     * values, set flags and types from addBatch(). executeBatch takes the vector and clears the
     * field.
     */
    protected Vector batch = null;

    /**
     * Zero means no limit. Any positive value makes useCursor choose a plain execution instead of
     * a declared cursor.
     */
    protected int maxRows = 0;
    protected int maxFieldSize = 0;
    /**
     * The number of rows in each FETCH from a declared cursor; zero turns the cursor path off.
     */
    protected int fetchSize;
    protected int fetchDirection = ResultSet.FETCH_FORWARD;
    protected int queryTimeout = 0;
    protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    protected int resultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    /**
     * Taken from the connection at construction. When it is false, a statement that begins with
     * '{' is still translated by processEscapes.
     */
    protected boolean escapeProcessing;
    protected boolean closeOnCompletion = false;

    /**
     * Name given by setCursorName, used for the next declared cursor.
     */
    protected String cursorName = null;

    /**
     * The cursor the current result reads from, while isDelare is set.
     */
    protected String fetchCursorName = null;

    /**
     * The connection's count of ended transactions when the cursor was declared.
     */
    private int cursorTransaction;

    /**
     * For a CONCUR_UPDATABLE query over one table: the table, whose row id (ctid) was appended to
     * the select list as a hidden key column; rowKeyFrags are the fragments with it.
     */
    protected String rowKeyTable = null;
    /**
     * The array that addRowKey returned last. If the same array comes back, it is returned
     * unchanged, so the ctid column is added once and later executions skip the scan.
     */
    private String[] rowKeyFrags = null;
    /**
     * What follows FROM when it names one table: the table, then nothing or a WHERE, ORDER,
     * LIMIT, OFFSET or FOR clause.
     */
    private static final java.util.regex.Pattern ONE_TABLE = java.util.regex.Pattern
            .compile("(?is)\\s*([\\w.\"$]+)\\s*(;?\\s*|(where|order|limit|offset|for)\\b.*)");

    /**
     * Whether the last execution gave a result set, and its update count (-1 when none).
     */
    protected boolean hasResultSet = false;
    /**
     * -1 also while a row set is held; executeUpdate reports a -1 as 0.
     */
    protected int updateCount = -1;

    /**
     * Generated keys: 0 none, 1 RETURN_GENERATED_KEYS, 2 by column index, 3 by column name.
     */
    protected int keysMode = 0;
    /**
     * Column positions counted from 1, used when keysMode is 2; projectKeys keeps a returned
     * column when any entry equals its position.
     */
    protected int[] keyIndexes = null;
    /**
     * Used when keysMode is 3; addReturning writes these names into RETURNING in this order.
     */
    protected String[] keyNames = null;
    /**
     * Set by setResult when keys were requested and the rows came from a statement that is not a
     * SELECT. It can be the same object as result, which closeResults checks for.
     */
    protected BaseResultSet generatedKeys = null;

    /**
     * Set once the called routine's argument modes and names have been looked up, and when the
     * routine was found.
     */
    private boolean callResolved = false;
    /**
     * While this is false, registerOutParameter cannot refuse an IN argument, because no mode was
     * found to check against.
     */
    private boolean callFound = false;

    /**
     * One fixed name, so each execution sets the savepoint just before it runs and releases it or
     * rolls back to it right after.
     */
    private static final String SAVEPOINT = "kb_statement_savepoint";

    /**
     * A plain statement: there is no SQL yet, so m_sqlFrags, m_binds and parameters stay null
     * until prepare runs.
     */
    public AbstractJdbc2Statement(AbstractJdbc2Connection connection)
    {
        this.connection = connection;
        this.fetchSize = connection.getFetchSize();
        this.escapeProcessing = connection.getEscape();
    }

    /**
     * During this constructor keysMode still has its initial 0, so addReturning leaves the SQL
     * unchanged inside prepare.
     */
    public AbstractJdbc2Statement(AbstractJdbc2Connection connection, String sql)
            throws SQLException
    {
        this(connection);
        originalSQL = sql;
        prepare(sql);
    }

    // ------------------------------------------------------------------ SQL parsing

    /**
     * Splits the SQL into fragments and, on the server-prepare path with protocol 3.1 or later,
     * parses it on the server so that the parameter types are known before the first execution.
     */
    protected void prepare(String sql) throws SQLException
    {
        // Called for its side effects: it resets the call flags and sets preparedSQL, which the
        // loop below splits. The array it returns is not used here.
        plainFrags(sql);
        Vector frags = new Vector();
        int last = 0;
        int len = preparedSQL.length();
        for (int i = 0; i < len; i++)
        {
            char c = preparedSQL.charAt(i);
            // Quoted text is skipped as a whole, so a '?' inside '...' or "..." is not a
            // placeholder. skipQuoted returns the index after the closing quote, and the loop's
            // i++ lands there.
            if (c == '\'' || c == '"')
            {
                i = skipQuoted(preparedSQL, i) - 1;
            }
            else if (c == '-' && i + 1 < len && preparedSQL.charAt(i + 1) == '-')
            {
                // A -- comment runs to the newline. If there is none, i jumps to len and the scan
                // ends.
                int e = preparedSQL.indexOf('\n', i);
                i = (e < 0 ? len : e);
            }
            else if (c == '/' && i + 1 < len && preparedSQL.charAt(i + 1) == '*')
            {
                int e = preparedSQL.indexOf("*/", i + 2);
                i = (e < 0 ? len : e + 1);
            }
            else if (c == '?')
            {
                // The text before each placeholder becomes a fragment, and last moves past the
                // '?'.
                frags.addElement(preparedSQL.substring(last, i));
                last = i + 1;
            }
        }
        frags.addElement(preparedSQL.substring(last));
        // n is the number of placeholders; for example, three fragments mean two values.
        int n = frags.size() - 1;
        m_sqlFrags = new String[n + 1];
        frags.copyInto(m_sqlFrags);
        m_binds = new Object[n];
        m_binds_isSet = new boolean[n];
        m_bindTypes = new String[n];
        // The return value of a function call is a parameter without a bind.
        int count = n + (isFunction ? 1 : 0);
        // For {? = call f(?)} the escape has already removed the return marker, so one '?' is left
        // but there are two parameters. parameters is therefore one entry longer than m_binds.
        parameters = new Parameter[count];
        for (int i = 0; i < count; i++)
            parameters[i] = new Parameter();
        if (isFunction)
            parameters[0].parIOType = 5;
        // Runs only when there are placeholders and the protocol is 3.1 or later. Without it,
        // parameters keeps no server types and isLobParameter returns false.
        if (n > 0 && isServerPrepare() && connection.getKBProtocolVersion() >= 30100)
        {
            QueryExecutor.setQuery(preparedSQL);
            QueryExecutor.parseForMetaData(m_sqlFrags, m_binds, m_binds_isSet, this);
        }
    }

    /**
     * Drops the server-side statement, so that the next execution parses again.
     */
    protected void unprepare() throws SQLException
    {
        // The close message is skipped when the connection is already closed, but the name is
        // dropped in both cases.
        if (statementName != null && !connection.isClosed())
            new QueryExecutor().closeStatementExtended(this);
        statementName = null;
        // Clearing this makes QueryExecutor send a new Parse on the next execution. addRowKey
        // depends on that after it rewrites the fragments.
        isParseSended = false;
    }

    /**
     * True when values go to the server in a Bind message rather than inside the SQL text.
     */
    protected boolean isServerPrepare()
    {
        // All four conditions must hold, with protocol 3.0 as the minimum. prepare() and
        // executeBatch() additionally require 3.1 and 3.3 for their extra steps.
        return connection.getIsUseServerPrepare() && connection.isExtendedProtocol()
                && connection.getExecutePreparedStatement()
                && connection.getKBProtocolVersion() >= 30000;
    }

    /**
     * Index of the character after the quoted text that starts at start.
     */
    private static int skipQuoted(String sql, int start)
    {
        // Handles both quote characters, and a doubled quote counts as an escaped one. For 'it''s'
        // starting at index 0, the pair at 3 and 4 is passed over and the result is 7, the length.
        char q = sql.charAt(start);
        int i = start + 1;
        while (i < sql.length())
        {
            if (sql.charAt(i) == q)
            {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == q)
                    i++;
                else
                    return i + 1;
            }
            i++;
        }
        // An unclosed quote takes up the rest of the string.
        return sql.length();
    }

    /**
     * Replaces the JDBC escapes {fn ..}, {d ..}, {t ..}, {ts ..}, {oj ..}, {escape ..},
     * {call ..} and {? = call ..} by server SQL. A call escape is always processed.
     */
    protected String processEscapes(String sql, boolean escapes) throws SQLException
    {
        // With escapes off, only text whose first non-blank character is '{' is processed, so
        // {call p(?)} still becomes call p(?) while other text stays as written.
        if (!escapes && !sql.trim().startsWith("{"))
            return sql;
        StringBuffer out = new StringBuffer(sql.length());
        int len = sql.length();
        for (int i = 0; i < len; i++)
        {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"')
            {
                int e = skipQuoted(sql, i);
                out.append(sql.substring(i, e));
                i = e - 1;
            }
            else if (c == '{')
            {
                // depth counts braces, so a nested escape such as {fn ucase({fn lcase(x)})} is
                // matched to its own closing brace. Quoted text is skipped, so braces inside
                // strings do not count.
                int depth = 0;
                int e = i;
                for (; e < len; e++)
                {
                    char d = sql.charAt(e);
                    if (d == '\'' || d == '"')
                        e = skipQuoted(sql, e) - 1;
                    else if (d == '{')
                        depth++;
                    else if (d == '}' && --depth == 0)
                        break;
                }
                // A '{' with no matching brace before the end is an error that reports the whole
                // SQL text.
                if (e >= len)
                    throw new KSQLException("kingbase.stat.escape", sql);
                // The body is processed recursively with escapes on, so inner escapes are
                // translated first and the outer keyword is applied afterwards; for example {fn
                // ucase('a')} becomes upper('a').
                out.append(translateEscape(processEscapes(sql.substring(i + 1, e), true).trim()));
                i = e;
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The keyword is the leading run of letters and '?' characters, compared in lower case, and an
     * unknown keyword is refused. The call forms set isProcedure or isFunction, which prepare()
     * and the callable methods read.
     */
    private String translateEscape(String body) throws SQLException
    {
        int k = 0;
        while (k < body.length() && (Character.isLetter(body.charAt(k)) || body.charAt(k) == '?'))
            k++;
        String key = body.substring(0, k).toLowerCase();
        String rest = body.substring(k).trim();
        if (key.equals("fn"))
            return translateFunction(rest);
        if (key.equals("d"))
            return "DATE " + rest;
        if (key.equals("t"))
            return "TIME " + rest;
        if (key.equals("ts"))
            return "TIMESTAMP " + rest;
        // The outer-join escape keeps the join text exactly as written and drops only the braces
        // and the keyword.
        if (key.equals("oj"))
            return rest;
        if (key.equals("escape"))
            return "ESCAPE " + rest;
        if (key.equals("call"))
        {
            isProcedure = true;
            return "call " + rest;
        }
        if (key.equals("?") && rest.startsWith("="))
        {
            rest = rest.substring(1).trim();
            if (rest.toLowerCase().startsWith("call"))
            {
                isFunction = true;
                // substring(4) removes the word call, so '? = call f(?,?)' becomes 'select * from
                // f(?,?)'; the getters then read the returned values from its row.
                return "select * from " + rest.substring(4).trim();
            }
        }
        // Also reached by '?=' when call does not follow.
        throw new KSQLException("kingbase.stat.escape", body);
    }

    /**
     * Maps the JDBC scalar functions whose server names differ; the others pass unchanged.
     */
    private static String translateFunction(String f)
    {
        // Only the name before the first '(' is compared, and the arguments are kept as written,
        // so ifnull(a,b) gives coalesce(a,b). curdate and curtime drop any argument list.
        int p = f.indexOf('(');
        String name = (p < 0 ? f : f.substring(0, p)).trim().toLowerCase();
        String args = (p < 0 ? "" : f.substring(p));
        if (name.equals("curdate"))
            return "current_date";
        if (name.equals("curtime"))
            return "current_time";
        if (name.equals("ucase"))
            return "upper" + args;
        if (name.equals("lcase"))
            return "lower" + args;
        if (name.equals("ifnull"))
            return "coalesce" + args;
        if (name.equals("database"))
            return "current_database" + args;
        return f;
    }

    /**
     * Adds a RETURNING clause to an INSERT, UPDATE or DELETE when generated keys are asked for.
     */
    protected String addReturning(String sql)
    {
        // Trailing semicolons are removed first so the clause goes inside the statement. When
        // nothing is added, the original text is returned with its semicolons.
        String s = sql.trim();
        while (s.endsWith(";"))
            s = s.substring(0, s.length() - 1).trim();
        String lower = s.toLowerCase();
        // Nothing is added when no keys were requested, when ' returning ' (with spaces on both
        // sides) is already present, or when the statement is not an INSERT, UPDATE or DELETE.
        if (keysMode == 0 || lower.indexOf(" returning ") >= 0
                || !(lower.startsWith("insert") || lower.startsWith("update") || lower.startsWith("delete")))
            return sql;
        if (keysMode == 3)
        {
            StringBuffer cols = new StringBuffer();
            for (int i = 0; i < keyNames.length; i++)
                cols.append(i == 0 ? "" : ", ").append(keyNames[i]);
            // Mode 3 names the columns; for example, keyNames {id, code} gives RETURNING id, code.
            return s + " RETURNING " + cols;
        }
        // Modes 1 and 2 return every column. projectKeys later keeps only some of them, for mode 2
        // or when the optimize option is on.
        return s + " RETURNING *";
    }

    // ------------------------------------------------------------------ execution

    /**
     * Refuses values with a parameter left unset (kingbase.prep.param, the caller's 1-based index).
     */
    private void checkAllSet(boolean[] isSet) throws SQLException
    {
        // The reported index adds 1 for a function's return value to match the caller's numbering:
        // with isFunction, value slot 0 is reported as parameter 2.
        for (int i = 0; i < isSet.length; i++)
        {
            if (!isSet[i])
                throw new KSQLException("kingbase.prep.param", new Integer(i + 1 + (isFunction ? 1 : 0)));
        }
    }

    /**
     * Runs the given fragments and values, keeps the result and returns whether it is a result set.
     */
    protected boolean executeFrags(String[] frags, Object[] binds, boolean[] isSet)
            throws SQLException
    {
        // Old results are closed and warnings cleared before the value check, so a refused
        // execution also leaves no earlier result behind.
        checkClosed();
        closeResults();
        warnings = null;
        checkAllSet(isSet);
        // Only for updatable concurrency. addRowKey can replace the fragments and, for a prepared
        // statement, m_sqlFrags itself.
        if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
            frags = addRowKey(frags);
        // Looked up by preparedSQL and the values when the connection keeps result sets. A
        // non-null answer becomes the result without any server call.
        BaseResultSet cached = connection.getIsSaveResultSet()
                ? com.mirozo.util.CachedResultSet.getResultSetCached(this, preparedSQL, binds) : null;
        if (cached != null)
        {
            setResult(cached);
            return hasResultSet;
        }
        // The values can be pasted in as text here because useCursor refuses values on the
        // server-prepare path, so on this path they are always literals.
        if (useCursor(frags, binds))
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < binds.length; i++)
                sb.append(frags[i]).append(binds[i] == null ? "null" : binds[i].toString());
            String sql = sb.append(frags[binds.length]).toString().trim();
            // A trailing semicolon would end the DECLARE early, so semicolons are removed before
            // the text is wrapped.
            while (sql.endsWith(";"))
                sql = sql.substring(0, sql.length() - 1);
            // A name set by setCursorName is used first; otherwise a new name is built from the
            // connection's cursor counter.
            fetchCursorName = (cursorName != null ? cursorName : "kb_cursor_" + connection.getCursorCounter());
            connection.setCursorName(fetchCursorName);
            // One text runs the DECLARE and the first FETCH of fetchSize rows, for example fetch
            // 50 from the new cursor. Later rows are read through getDeclaredCursorName.
            frags = new String[]{"declare " + fetchCursorName + " cursor for " + sql + "; fetch "
                    + fetchSize + " from " + fetchCursorName};
            binds = new Object[0];
            isSet = new boolean[0];
            isDelare = true;
            // Saved so that closeDeclaredCursor can tell whether the transaction that declared the
            // cursor has ended since.
            cursorTransaction = connection.getTransactionEnds();
        }
        // The '?' marks are put back between the fragments to give QueryExecutor the statement
        // text.
        StringBuffer text = new StringBuffer(frags[0]);
        for (int i = 1; i < frags.length; i++)
            text.append('?').append(frags[i]);
        QueryExecutor.setQuery(text.toString());

        boolean savepoint = setStatementSavepoint();
        try
        {
            result = QueryExecutor.execute(frags, binds, isSet, this);
        }
        catch (SQLException e)
        {
            // A failed execution leaves no open cursor, so the flag is cleared before the
            // savepoint is rolled back and the error is rethrown.
            isDelare = false;
            endStatementSavepoint(savepoint, true);
            throw e;
        }
        // Released only after success. setResult runs afterwards, so an error inside it does not
        // roll back a statement that has already executed.
        endStatementSavepoint(savepoint, false);
        setResult(result);
        return hasResultSet;
    }

    /**
     * With RollbackLevel=statement inside a transaction, sets the savepoint that a failing
     * statement is rolled back to.
     *
     * @return whether the savepoint was set
     */
    private boolean setStatementSavepoint() throws SQLException
    {
        // In autocommit mode each statement is its own transaction, so no savepoint is set.
        boolean savepoint = connection.getRollbackLevel() == BaseConnection.ROLLBACKLEVEL_STATEMENT
                && !connection.getAutoCommit();
        if (savepoint)
            connection.execSQL("savepoint " + SAVEPOINT);
        return savepoint;
    }

    /**
     * Rolls back to the statement's savepoint when the statement failed, else releases it.
     */
    private void endStatementSavepoint(boolean savepoint, boolean failed) throws SQLException
    {
        if (savepoint && failed)
            connection.execSQL("rollback to savepoint " + SAVEPOINT);
        // A COMMIT or ROLLBACK run by the statement itself has ended the savepoint already.
        else if (savepoint && connection.getIsBegin())
            connection.execSQL("release savepoint " + SAVEPOINT);
    }

    /**
     * A client cursor is declared for a single forward-only, read-only SELECT in a transaction
     * (manual commit) when ClientCursor is on and a fetch size is set.
     */
    private boolean useCursor(String[] frags, Object[] binds)
    {
        try
        {
            // Any of these means the whole result is fetched at once: no fetch size, a row limit,
            // autocommit, generated keys, a scrollable or updatable result, or values sent in a
            // Bind. An error while reading the settings also means no cursor.
            if (!connection.getIsClientCursor() || fetchSize <= 0 || maxRows > 0
                    || connection.getAutoCommit() || keysMode != 0
                    || resultSetType != ResultSet.TYPE_FORWARD_ONLY
                    || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY
                    || (binds.length > 0 && isServerPrepare()))
                return false;
        }
        catch (SQLException e)
        {
            return false;
        }
        String first = frags[0].trim().toLowerCase();
        // A ';' anywhere except as the very last character means several statements, which cannot
        // become one cursor; 'select 1;' passes but 'select 1; select 2' does not.
        for (int i = 0; i < frags.length; i++)
        {
            String f = frags[i].trim();
            if (f.indexOf(';') >= 0 && !(i == frags.length - 1 && f.indexOf(';') == f.length() - 1))
                return false;
        }
        // Only the trimmed, lower-cased start of the first fragment is tested.
        return first.startsWith("select");
    }

    /**
     * Appends ", ctid" to the select list of a SELECT whose FROM names one table (no join, comma
     * or subquery) and sets rowKeyTable; other SQL is returned unchanged with rowKeyTable null. A
     * prepared statement keeps the new fragments (and parses them again).
     */
    private String[] addRowKey(String[] frags) throws SQLException
    {
        // An identity check: the array returned last time is returned as it is, whether or not it
        // got the extra column.
        if (frags == rowKeyFrags)
            return frags;
        rowKeyTable = null;
        StringBuffer sb = new StringBuffer(frags[0]);
        for (int i = 1; i < frags.length; i++)
            sb.append('?').append(frags[i]);
        String sql = sb.toString();
        String lower = sql.toLowerCase();
        int from = -1;
        int depth = 0;
        // Finds the first FROM at parenthesis depth 0 with whitespace on both sides, skipping
        // quoted text, so a FROM inside a subquery or a string is ignored. i starts at 1 so that
        // charAt(i - 1) exists.
        for (int i = 1; i + 4 < sql.length() && from < 0; i++)
        {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"')
                i = skipQuoted(sql, i) - 1;
            else if (c == '(' || c == ')')
                depth += (c == '(' ? 1 : -1);
            else if (depth == 0 && lower.startsWith("from", i) && Character.isWhitespace(sql.charAt(i - 1))
                    && Character.isWhitespace(sql.charAt(i + 4)))
                from = i;
        }
        // The text after FROM must be one name followed by nothing, a semicolon, or a WHERE,
        // ORDER, LIMIT, OFFSET or FOR clause. 'from a, b' and 'from a join b' do not match.
        java.util.regex.Matcher m = ONE_TABLE.matcher(from < 0 ? "" : sql.substring(from + 4));
        if (!lower.trim().startsWith("select") || !m.matches())
        {
            // SQL that does not qualify is remembered too, so the next execution returns at the
            // identity check.
            rowKeyFrags = frags;
            return frags;
        }
        // from is an offset into the joined text, where each fragment boundary added one '?', so
        // each earlier fragment's length plus one is subtracted. For 'select a from t where x='
        // and '', from is 9 and stays in fragment 0, giving 'select a , ctid from t where x='.
        String[] f = frags.clone();
        int k = 0;
        while (from >= f[k].length())
            from -= f[k++].length() + 1;
        f[k] = f[k].substring(0, from) + ", ctid " + f[k].substring(from);
        // Only the statement's own fragments replace m_sqlFrags, and the server-side copy is
        // dropped because its column list has changed.
        if (frags == m_sqlFrags)
        {
            unprepare();
            m_sqlFrags = f;
        }
        // group(1) is the table name as written, with any schema and quotes.
        rowKeyTable = m.group(1);
        rowKeyFrags = f;
        return f;
    }

    /**
     * Takes the result of an execution: result set or update count, and the generated keys.
     */
    protected void setResult(BaseResultSet rs) throws SQLException
    {
        result = rs;
        AbstractJdbc2ResultSet r = (AbstractJdbc2ResultSet) rs;
        boolean rows = r != null && r.reallyResultSet();
        // A row set whose status is not SELECT comes from RETURNING. It becomes generatedKeys, and
        // the statement reports an update count instead of a result set.
        if (keysMode != 0 && rows && r.getStatusString() != null
                && !r.getStatusString().startsWith("SELECT"))
        {
            generatedKeys = projectKeys(r);
            hasResultSet = false;
        }
        else
        {
            hasResultSet = rows;
        }
        // For example, an INSERT with RETURNING leaves hasResultSet false and takes updateCount
        // from getResultCount(); without any result it stays -1.
        updateCount = (hasResultSet || r == null) ? -1 : r.getResultCount();
        // A result that is not a row set has nothing to fetch through a cursor.
        if (!hasResultSet)
            isDelare = false;
    }

    /**
     * The generated keys: the returned columns chosen by index, or the auto-increment ones (or
     * those named in GeneratedKeyOptimize) when GeneratedKeyOptimize is on.
     */
    private BaseResultSet projectKeys(AbstractJdbc2ResultSet r) throws SQLException
    {
        Field[] fields = r.getFields();
        boolean optimize = keysMode == 1 && connection.isGeneratedKeyOptimize();
        // Mode 3 already named the columns in RETURNING, and mode 1 without the optimize option
        // wants them all, so r itself is returned.
        if (keysMode != 2 && !optimize)
            return r;
        Vector keep = new Vector();
        for (int i = 0; i < fields.length; i++)
        {
            boolean k;
            if (keysMode == 2)
            {
                k = false;
                for (int j = 0; j < keyIndexes.length; j++)
                    k |= keyIndexes[j] == i + 1;
            }
            else if (connection.getGenerateSet() != null)
            {
                // Each field name is upper-cased before it is checked against the connection's
                // set.
                k = connection.getGenerateSet().contains(fields[i].getName().toUpperCase());
            }
            else
            {
                k = fields[i].isAutoIncrement();
            }
            if (k)
                keep.addElement(new Integer(i));
        }
        Field[] kf = new Field[keep.size()];
        for (int j = 0; j < kf.length; j++)
            kf[j] = fields[((Integer) keep.elementAt(j)).intValue()];
        Vector rows = new Vector();
        for (int i = 0; i < r.rows.size(); i++)
        {
            // The new rows hold references to the same cell arrays; the bytes are not copied.
            byte[][] row = (byte[][]) r.rows.elementAt(i);
            byte[][] kr = new byte[kf.length][];
            for (int j = 0; j < kf.length; j++)
                kr[j] = row[((Integer) keep.elementAt(j)).intValue()];
            rows.addElement(kr);
        }
        // The new result keeps the status, count, OID and binary flag of the original.
        return createResultSet(kf, rows, r.getStatusString(), r.getResultCount(), r.getLastOID(),
                r.binaryCursor);
    }

    protected void closeResults() throws SQLException
    {
        if (result != null)
            result.close();
        // In mode 1 without the optimize option, generatedKeys is the same object as result, so it
        // is closed only when it is a different object.
        if (generatedKeys != null && generatedKeys != result)
            generatedKeys.close();
        result = null;
        generatedKeys = null;
        hasResultSet = false;
        updateCount = -1;
        // Only the flag is cleared; this method sends no CLOSE for the cursor, whereas
        // closeDeclaredCursor does.
        isDelare = false;
    }

    protected void checkClosed() throws SQLException
    {
        if (isClosed)
            throw new KSQLException("kingbase.stat.closed");
    }

    /**
     * Plain statements take SQL only through the execute methods; placeholders are not split.
     * Sets preparedSQL (escapes processed, RETURNING added), which prepare() then splits.
     */
    protected String[] plainFrags(String sql) throws SQLException
    {
        // Reset first, because translateEscape sets them only when it meets a call escape.
        isFunction = false;
        isProcedure = false;
        preparedSQL = addReturning(processEscapes(sql, escapeProcessing));
        return new String[]{preparedSQL};
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        // The SQL has already run when the exception is thrown; this includes a statement that
        // only returned generated keys.
        if (!execute(sql))
            throw new KSQLException("kingbase.stat.noresult");
        return result;
    }

    public int executeUpdate(String sql) throws SQLException
    {
        if (execute(sql))
            throw new KSQLException("kingbase.stat.result");
        // updateCount is -1 when there was no count, and that is reported as 0.
        return Math.max(updateCount, 0);
    }

    public boolean execute(String sql) throws SQLException
    {
        checkClosed();
        // No values are passed, so any '?' in the text reaches the server unchanged.
        return executeFrags(plainFrags(sql), new Object[0], new boolean[0]);
    }

    public ResultSet executeQuery() throws SQLException
    {
        if (!execute())
            throw new KSQLException("kingbase.stat.noresult");
        return result;
    }

    public int executeUpdate() throws SQLException
    {
        if (execute())
            throw new KSQLException("kingbase.stat.result");
        return Math.max(updateCount, 0);
    }

    public boolean execute() throws SQLException
    {
        // Uses the statement's shared arrays, so values set earlier stay in place for the next
        // execution.
        return executeFrags(m_sqlFrags, m_binds, m_binds_isSet);
    }

    public ResultSet getResultSet() throws SQLException
    {
        checkClosed();
        return hasResultSet ? result : null;
    }

    public int getUpdateCount() throws SQLException
    {
        checkClosed();
        return updateCount;
    }

    /**
     * Several statements in one string come back as one result (the last), so there is never a
     * further one.
     */
    public boolean getMoreResults() throws SQLException
    {
        checkClosed();
        // Closes only result; generatedKeys is left as it is.
        if (result != null)
            result.close();
        result = null;
        hasResultSet = false;
        updateCount = -1;
        return false;
    }

    public void close() throws SQLException
    {
        // A second close returns at once.
        if (isClosed)
            return;
        // Results and the server-side statement are released before the statement leaves the
        // connection's list and is marked closed.
        closeResults();
        unprepare();
        connection.removeStatement(this);
        isClosed = true;
    }

    public void cancel() throws SQLException
    {
        connection.cancelQuery();
    }

    public void setCursorName(String name) throws SQLException
    {
        checkClosed();
        // Kept for the next declared cursor, and also passed to the connection.
        cursorName = name;
        connection.setCursorName(name);
    }

    /**
     * Closes the cursor declared for the current result, unless its transaction has ended.
     */
    public void closeDeclaredCursor()
    {
        // CLOSE is sent only while a transaction is open and the counter of ended transactions has
        // not changed since the DECLARE, that is, inside the same transaction.
        if (isDelare && connection.getIsBegin() && cursorTransaction == connection.getTransactionEnds())
        {
            try
            {
                connection.execSQL("close " + fetchCursorName);
            }
            catch (SQLException e)
            {
                // a failed transaction keeps the cursor until it is rolled back
            }
        }
        // Cleared whether or not CLOSE succeeded.
        isDelare = false;
    }

    /**
     * The cursor the current result fetches its further rows from, or null.
     */
    public String getDeclaredCursorName()
    {
        return isDelare ? fetchCursorName : null;
    }

    // ------------------------------------------------------------------ batches

    public void addBatch(String sql) throws SQLException
    {
        checkClosed();
        if (batch == null)
            batch = new Vector();
        // Stored as a one-element String[], which executeBatch tells apart from the Object[] of a
        // prepared entry.
        batch.addElement(plainFrags(sql));
    }

    public void addBatch() throws SQLException
    {
        checkClosed();
        if (batch == null)
            batch = new Vector();
        // The value arrays are cloned so that later setters do not change this entry; the fragment
        // array is shared.
        batch.addElement(new Object[]{m_sqlFrags, m_binds.clone(), m_binds_isSet.clone(),
                m_bindTypes.clone()});
    }

    public void clearBatch() throws SQLException
    {
        batch = null;
    }

    /**
     * At protocol 3.3 on the server-prepare path all value sets go in one Bind and the server
     * reports one summed count, so each entry counts as SUCCESS_NO_INFO. Otherwise every entry runs
     * on its own.
     */
    public int[] executeBatch() throws SQLException
    {
        checkClosed();
        // The batch is detached first, so it is cleared even when an entry fails.
        Vector b = batch;
        batch = null;
        if (b == null || b.size() == 0)
            return new int[0];
        int[] counts = new int[b.size()];
        // The single-round path needs values, server prepare, protocol 3.3 or later and no
        // generated keys.
        if (m_binds != null && m_binds.length > 0 && isServerPrepare()
                && connection.getKBProtocolVersion() >= 30300 && keysMode == 0)
        {
            for (int i = 0; i < b.size(); i++)
                checkAllSet((boolean[]) ((Object[]) b.elementAt(i))[2]);
            closeResults();
            QueryExecutor.setQuery(preparedSQL);
            boolean savepoint = setStatementSavepoint();
            try
            {
                setResult(QueryExecutor.executeBatch(b, this));
            }
            catch (SQLException e)
            {
                endStatementSavepoint(savepoint, true);
                // No per-entry counts exist on this path, so the exception carries an empty array.
                BatchUpdateException be = new BatchUpdateException(e.getMessage(), e.getSQLState(),
                        new int[0]);
                be.initCause(e);
                throw be;
            }
            endStatementSavepoint(savepoint, false);
            for (int i = 0; i < counts.length; i++)
                counts[i] = counts.length == 1 ? updateCount : Statement.SUCCESS_NO_INFO;
            return counts;
        }
        for (int i = 0; i < counts.length; i++)
        {
            Object e = b.elementAt(i);
            try
            {
                boolean rs;
                if (e instanceof String[])
                    rs = executeFrags((String[]) e, new Object[0], new boolean[0]);
                else
                    rs = executeFrags((String[]) ((Object[]) e)[0], (Object[]) ((Object[]) e)[1],
                            (boolean[]) ((Object[]) e)[2]);
                // An entry that returns a row set is refused, which ends the batch at that entry.
                if (rs)
                    throw new KSQLException("kingbase.stat.result");
                counts[i] = updateCount;
            }
            catch (SQLException ex)
            {
                // Counts of the entries that ran before the failure; a failure at the third entry
                // gives an array of two.
                int[] done = new int[i];
                System.arraycopy(counts, 0, done, 0, i);
                BatchUpdateException be = new BatchUpdateException(ex.getMessage(),
                        ex.getSQLState(), done);
                be.initCause(ex);
                throw be;
            }
        }
        return counts;
    }

    // ------------------------------------------------------------------ settings and warnings

    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    public BaseConnection getKBConnection()
    {
        return connection;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkClosed();
        return warnings;
    }

    public void clearWarnings() throws SQLException
    {
        warnings = null;
    }

    public void addWarning(String msg, String sqlState)
    {
        SQLWarning w = new SQLWarning(msg, sqlState);
        // A new warning is linked to the end of the chain through setNextWarning.
        if (warnings == null)
            warnings = w;
        else
            warnings.setNextWarning(w);
    }

    public int getMaxRows() throws SQLException
    {
        return maxRows;
    }

    public void setMaxRows(int max) throws SQLException
    {
        checkClosed();
        // A negative value is refused, and zero removes the limit.
        if (max < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        maxRows = max;
    }

    public int getMaxFieldSize() throws SQLException
    {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        if (max < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        maxFieldSize = max;
    }

    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        checkClosed();
        // A negative value is refused; zero turns off the declared cursor in useCursor.
        if (rows < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        fetchSize = rows;
    }

    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        fetchDirection = direction;
    }

    public int getQueryTimeout() throws SQLException
    {
        return queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        if (seconds < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        queryTimeout = seconds;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        checkClosed();
        escapeProcessing = enable;
    }

    public int getResultSetType() throws SQLException
    {
        return resultSetType;
    }

    public void setResultSetType(int type)
    {
        // Read by useCursor, where any type other than forward-only turns the cursor off.
        resultSetType = type;
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return resultSetConcurrency;
    }

    public void setResultSetConcurrency(int concurrency)
    {
        // CONCUR_UPDATABLE makes executeFrags add the ctid key column.
        resultSetConcurrency = concurrency;
    }

    public int getResultSetHoldability() throws SQLException
    {
        return resultSetHoldability;
    }

    public void setResultSetHoldability(int holdability)
    {
        resultSetHoldability = holdability;
    }

    public void closeOnCompletion() throws SQLException
    {
        closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        return closeOnCompletion;
    }

    public void setResultSetMetaData(ResultSetMetaData md)
    {
        rsmd = md;
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkClosed();
        // Metadata set from outside comes first; otherwise the current row set's metadata, or null
        // when there is none.
        if (rsmd == null && result != null && hasResultSet)
            return result.getMetaData();
        return rsmd;
    }

    public String getStatementName()
    {
        return statementName;
    }

    public void makeStatementName() throws SQLException
    {
        // Each call takes a new number from the connection, so calling it again renames the
        // statement.
        statementName = "S_" + connection.getPreparedCounter();
    }

    public int incPortalID()
    {
        return ++portalID;
    }

    public String[] getM_bindTypes()
    {
        return m_bindTypes;
    }

    public Parameter[] getParameter()
    {
        return parameters;
    }

    public abstract KBRefCursorResultSet createRefCursorResultSet(String cursorName)
            throws SQLException;

    // ------------------------------------------------------------------ parameters

    /**
     * Stores one value: the raw value on the server-prepare path, the SQL literal otherwise.
     */
    protected void bind(int parameterIndex, Object raw, String literal, String type)
            throws SQLException
    {
        checkClosed();
        // A caller's index counts a function's return value as 1, so with isFunction, setInt(2,
        // ..) fills m_binds[0] and index 1 maps to -1 and is refused.
        int i = parameterIndex - 1 - (isFunction ? 1 : 0);
        if (m_binds == null || i < 0 || i >= m_binds.length)
            throw new KSQLException("kingbase.par.colIndex");
        // The form is chosen when the value is set, from the connection's settings at that moment.
        m_binds[i] = isServerPrepare() ? raw : literal;
        m_binds_isSet[i] = true;
        m_bindTypes[i] = type;
    }

    /**
     * A string as a quoted SQL literal.
     */
    protected static String quote(String s)
    {
        // Each single quote is doubled: it's becomes 'it''s'. Every other character, backslash
        // included, is copied unchanged.
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\'')
                sb.append('\'');
            sb.append(c);
        }
        return sb.append('\'').toString();
    }

    /**
     * True when the parameter was described by the server as a BLOB or CLOB column.
     */
    protected boolean isLobParameter(int parameterIndex)
    {
        // Uses the caller's index directly into parameters, where slot 0 is a function's return
        // value. Returns false when no Describe has filled in the types.
        return parameters != null && parameterIndex >= 1 && parameterIndex <= parameters.length
                && (parameters[parameterIndex - 1].parSQLType == Types.BLOB
                        || parameters[parameterIndex - 1].parSQLType == Types.CLOB);
    }

    public void clearParameters() throws SQLException
    {
        checkClosed();
        for (int i = 0; i < m_binds.length; i++)
        {
            m_binds[i] = null;
            m_binds_isSet[i] = false;
            m_bindTypes[i] = null;
        }
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        // SQLXML keeps its own type name; any other JDBC type is mapped to a server type by the
        // connection.
        bind(parameterIndex, null, "null",
                sqlType == Types.SQLXML ? "SQLXML" : connection.getPGTypeFromSQLType(sqlType));
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // typeName is not used; only sqlType decides the type name.
        setNull(parameterIndex, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        bind(parameterIndex, Boolean.valueOf(x), x ? "true" : "false", "BOOL");
    }

    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        // A byte widens with its sign and binds as INT2, so (byte) -1 binds -1.
        bind(parameterIndex, new Integer(x), Integer.toString(x), "INT2");
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        bind(parameterIndex, new Integer(x), Integer.toString(x), "INT2");
    }

    public void setInt(int parameterIndex, int x) throws SQLException
    {
        bind(parameterIndex, new Integer(x), Integer.toString(x), "INT4");
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        bind(parameterIndex, new Long(x), Long.toString(x), "INT8");
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        // Sent as a quoted string with a cast, so Java's text forms such as NaN or 1.5E10 are read
        // by the server's float4 input.
        bind(parameterIndex, new Float(x), "'" + x + "'::float4", "FLOAT4");
    }

    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        bind(parameterIndex, new Double(x), "'" + x + "'::float8", "FLOAT8");
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.DECIMAL);
        else
            bind(parameterIndex, x, x.toString(), "NUMERIC");
    }

    public void setString(int parameterIndex, String x) throws SQLException
    {
        // Binds with the server type text.
        setString(parameterIndex, x, "text");
    }

    public void setString(int parameterIndex, String x, String type) throws SQLException
    {
        // type names the server type on the server path; the literal is the quoted string in both
        // cases.
        if (x == null)
            setNull(parameterIndex, Types.VARCHAR);
        else
            bind(parameterIndex, x, quote(x), type);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, Types.VARBINARY);
            return;
        }
        // The literal is a hex string cast to bytea; the raw array is kept for the server path.
        bind(parameterIndex, x, "'" + DataConverter.toByteaHex(x) + "'::bytea", "BYTEA");
    }

    /**
     * Dates and times go as text in the given calendar's time zone (the JVM's when null).
     */
    private void setDateTime(int parameterIndex, java.util.Date x, String pattern, Calendar cal,
            int sqlType, String type) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, sqlType);
            return;
        }
        String s;
        if (cal == null)
        {
            // Without a calendar, the value's own toString is used, so the pattern argument is not
            // applied.
            s = x.toString();
        }
        else
        {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(cal.getTimeZone());
            s = f.format(x);
            if (x instanceof Timestamp)
            {
                // The nanoseconds are padded to nine digits by adding 10^9 and dropping the
                // leading 1: 5000000 gives 1005000000 and then .005000000.
                String nanos = Integer.toString(1000000000 + ((Timestamp) x).getNanos());
                s = s + "." + nanos.substring(1);
            }
        }
        // The raw value and the literal are the same text, and only the literal is quoted.
        bind(parameterIndex, s, quote(s), type);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        setDateTime(parameterIndex, x, "yyyy-MM-dd", null, Types.DATE, "DATE");
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        setDateTime(parameterIndex, x, "yyyy-MM-dd", cal, Types.DATE, "DATE");
    }

    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        setDateTime(parameterIndex, x, "HH:mm:ss", null, Types.TIME, "TIME");
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        setDateTime(parameterIndex, x, "HH:mm:ss", cal, Types.TIME, "TIME");
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        setDateTime(parameterIndex, x, "yyyy-MM-dd HH:mm:ss", null, Types.TIMESTAMP, "TIMESTAMP");
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        setDateTime(parameterIndex, x, "yyyy-MM-dd HH:mm:ss", cal, Types.TIMESTAMP, "TIMESTAMP");
    }

    /**
     * Reads at most length bytes of the stream.
     */
    protected static byte[] readBytes(InputStream x, int length) throws SQLException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads chunks of up to 8192 bytes until length bytes are in or the stream ends. A
            // read returning 0 or -1 stops the loop, and length 0 gives an empty array.
            while (length > 0 && (n = x.read(buf, 0, Math.min(buf.length, length))) > 0)
            {
                out.write(buf, 0, n);
                length -= n;
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            // An IOException becomes an SQLException that keeps it as the cause.
            throw new KSQLException("kingbase.unusual", e);
        }
    }

    /**
     * The subclass provides these forms without a length; the length forms below call them for
     * null streams and for LOB parameters.
     */
    public abstract void setAsciiStream(int parameterIndex, InputStream x) throws SQLException;

    public abstract void setBinaryStream(int parameterIndex, InputStream x) throws SQLException;

    public abstract void setCharacterStream(int parameterIndex, Reader x) throws SQLException;

    /**
     * A BLOB or CLOB parameter takes the stream as a new large object; any other takes its value.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // A null stream is passed on as null; otherwise at most length bytes are buffered before
        // the call.
        if (x == null || isLobParameter(parameterIndex))
            setAsciiStream(parameterIndex, x == null ? x : new ByteArrayInputStream(readBytes(x, length)));
        else
            setString(parameterIndex, new String(readBytes(x, length), 0), "text");
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        try
        {
            if (x == null)
                setNull(parameterIndex, Types.VARCHAR);
            else
                setString(parameterIndex, new String(readBytes(x, length), "UTF-8"));
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new KSQLException("kingbase.unusual", e);
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        if (x == null || isLobParameter(parameterIndex))
            setBinaryStream(parameterIndex, x == null ? x : new ByteArrayInputStream(readBytes(x, length)));
        else
            setBytes(parameterIndex, readBytes(x, length));
    }

    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException
    {
        // A null reader goes unchanged to the form without a length.
        if (x == null)
        {
            setCharacterStream(parameterIndex, x);
            return;
        }
        try
        {
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[8192];
            int n;
            // Reads up to length characters in chunks of 8192, stopping early if the reader ends.
            while (length > 0 && (n = x.read(buf, 0, Math.min(buf.length, length))) > 0)
            {
                sb.append(buf, 0, n);
                length -= n;
            }
            // A LOB parameter gets the buffered text again as a Reader for a new large object; any
            // other parameter binds it as text.
            if (isLobParameter(parameterIndex))
                setCharacterStream(parameterIndex, new StringReader(sb.toString()));
            else
                setString(parameterIndex, sb.toString());
        }
        catch (IOException e)
        {
            throw new KSQLException("kingbase.unusual", e);
        }
    }

    /**
     * Binds a large object by its OID.
     */
    public void setOid(int parameterIndex, Oid x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.OTHER);
        else
            bind(parameterIndex, x, x.toString(), "OID");
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        // A Blob from this driver is already on the server, so its OID is bound; any other Blob is
        // copied from its stream.
        if (x == null)
            setNull(parameterIndex, Types.BLOB);
        else if (x instanceof AbstractJdbc2Blob)
            setOid(parameterIndex, ((AbstractJdbc2Blob) x).oid);
        else
            setBinaryStream(parameterIndex, x.getBinaryStream());
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.CLOB);
        else if (x instanceof AbstractJdbc2Clob)
            setOid(parameterIndex, ((AbstractJdbc2Clob) x).oid);
        else
            setCharacterStream(parameterIndex, x.getCharacterStream());
    }

    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        // The checks run in order, so the java.sql date and time types match before
        // java.util.Date; a plain java.util.Date becomes a Timestamp with the same milliseconds.
        if (x == null)
            setNull(parameterIndex, Types.OTHER);
        else if (x instanceof String)
            setString(parameterIndex, (String) x);
        else if (x instanceof BigDecimal)
            setBigDecimal(parameterIndex, (BigDecimal) x);
        else if (x instanceof Short || x instanceof Byte)
            setShort(parameterIndex, ((Number) x).shortValue());
        else if (x instanceof Integer)
            setInt(parameterIndex, ((Integer) x).intValue());
        else if (x instanceof Long)
            setLong(parameterIndex, ((Long) x).longValue());
        else if (x instanceof Float)
            setFloat(parameterIndex, ((Float) x).floatValue());
        else if (x instanceof Double)
            setDouble(parameterIndex, ((Double) x).doubleValue());
        else if (x instanceof Number)
            bind(parameterIndex, x.toString(), x.toString(), "NUMERIC");
        else if (x instanceof Boolean)
            setBoolean(parameterIndex, ((Boolean) x).booleanValue());
        else if (x instanceof byte[])
            setBytes(parameterIndex, (byte[]) x);
        else if (x instanceof char[])
            setString(parameterIndex, new String((char[]) x));
        else if (x instanceof Date)
            setDate(parameterIndex, (Date) x);
        else if (x instanceof Time)
            setTime(parameterIndex, (Time) x);
        else if (x instanceof Timestamp)
            setTimestamp(parameterIndex, (Timestamp) x);
        else if (x instanceof java.util.Date)
            setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
        else if (x instanceof Blob)
            setBlob(parameterIndex, (Blob) x);
        else if (x instanceof Clob)
            setClob(parameterIndex, (Clob) x);
        else if (x instanceof Oid)
            setOid(parameterIndex, (Oid) x);
        else if (x instanceof KBobject)
            setString(parameterIndex, ((KBobject) x).getValue(), ((KBobject) x).getType());
        else
            setString(parameterIndex, x.toString());
    }

    /**
     * Converts the value to the Java type of targetSqlType before binding it.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
            throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, targetSqlType);
            return;
        }
        try
        {
            switch (targetSqlType)
            {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // TINYINT and SMALLINT still bind as INT4, through setInt.
                setInt(parameterIndex, toNumber(x).intValue());
                return;
            case Types.BIGINT:
                setLong(parameterIndex, toNumber(x).longValue());
                return;
            case Types.REAL:
                setFloat(parameterIndex, toNumber(x).floatValue());
                return;
            case Types.FLOAT:
            case Types.DOUBLE:
                setDouble(parameterIndex, toNumber(x).doubleValue());
                return;
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Input that is not a BigDecimal goes through toNumber and then text, so Double
                // 1.5 becomes 1.5.
                BigDecimal d = x instanceof BigDecimal ? (BigDecimal) x : new BigDecimal(toNumber(x).toString());
                // scale is applied only when it is set, not negative and different from the
                // current one. 2.345 with scale 2 rounds half up to 2.35.
                setBigDecimal(parameterIndex, scale >= 0 && d.scale() != scale && scale != Integer.MIN_VALUE
                        ? d.setScale(scale, BigDecimal.ROUND_HALF_UP) : d);
                return;
            case Types.BIT:
            case Types.BOOLEAN:
                if (x instanceof Boolean)
                    setBoolean(parameterIndex, ((Boolean) x).booleanValue());
                else if (x instanceof Number)
                    setBoolean(parameterIndex, ((Number) x).intValue() != 0);
                else
                {
                    // The strings true, t and 1 mean true, ignoring case and surrounding spaces;
                    // any other text means false.
                    String s = x.toString().trim().toLowerCase();
                    setBoolean(parameterIndex, s.equals("true") || s.equals("t") || s.equals("1"));
                }
                return;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                setString(parameterIndex, x instanceof char[] ? new String((char[]) x) : x.toString());
                return;
            case Types.DATE:
                // Accepts a java.util.Date by its milliseconds, or a string in JDBC escape form; a
                // badly formed string throws IllegalArgumentException.
                setDate(parameterIndex, x instanceof java.util.Date
                        ? new Date(((java.util.Date) x).getTime()) : Date.valueOf(x.toString().trim()));
                return;
            case Types.TIME:
                setTime(parameterIndex, x instanceof java.util.Date
                        ? new Time(((java.util.Date) x).getTime()) : Time.valueOf(x.toString().trim()));
                return;
            case Types.TIMESTAMP:
                setTimestamp(parameterIndex, x instanceof Timestamp ? (Timestamp) x
                        : x instanceof java.util.Date ? new Timestamp(((java.util.Date) x).getTime())
                        : Timestamp.valueOf(x.toString().trim()));
                return;
            default:
                // Other types go through the type-by-class form, so targetSqlType does not convert
                // them.
                setObject(parameterIndex, x);
            }
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException from toNumber is also an IllegalArgumentException, so numbers
            // that cannot be parsed end up here.
            throw new KSQLException("kingbase.stat.illegalpara", e);
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        // Integer.MIN_VALUE means no scale, and the DECIMAL case then keeps the value's own scale.
        setObject(parameterIndex, x, targetSqlType, Integer.MIN_VALUE);
    }

    private static Number toNumber(Object x)
    {
        // Booleans count as 1 or 0; any other value is parsed from its trimmed text as a
        // BigDecimal.
        if (x instanceof Number)
            return (Number) x;
        if (x instanceof Boolean)
            return new Integer(((Boolean) x).booleanValue() ? 1 : 0);
        return new BigDecimal(x.toString().trim());
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void setURL(int parameterIndex, java.net.URL x) throws SQLException
    {
        throw Driver.notImplemented();
    }

    // ------------------------------------------------------------------ callable, by index

    /**
     * Marks the parameter as returning a value. A parameter the called routine declares as IN is
     * refused; one it declares as OUT is bound to NULL unless a value was set.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        checkClosed();
        // Only a statement built from a call escape has OUT values.
        if (!isFunction && !isProcedure)
            throw new KSQLException("This statement does not call a function or procedure.");
        if (parameterIndex < 1 || parameterIndex > parameters.length)
            throw new KSQLException("kingbase.par.colIndex");
        // The argument modes are looked up before the IN check below uses them.
        resolveCall();
        Parameter p = parameters[parameterIndex - 1];
        // Mode 1 is IN, and it is refused only when the routine was found in the catalog.
        if (p.parIOType == 1 && callFound)
            throw new KSQLException("Parameter {0} is not an OUT or INOUT parameter.",
                    new Integer(parameterIndex));
        // Codes 2, 4 and 5 are kept; any other code becomes 2, the code resolveCall gives to 'b'
        // arguments.
        if (p.parIOType != 2 && p.parIOType != 4 && p.parIOType != 5)
            p.parIOType = 2;
        p.isregist = true;
        // An OUT argument still has a value slot, so an unset one is bound to NULL of the
        // registered type; the return value has no slot and is never bound here.
        if (p.parIOType == 4 && !m_binds_isSet[parameterIndex - 1 - (isFunction ? 1 : 0)])
            setNull(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
            throws SQLException
    {
        // scale is not used.
        registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, String typeName)
            throws SQLException
    {
        // typeName is not used.
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * Reads the modes and names of the called routine's arguments from the catalog into the
     * parameters written as '?'. The routine is the one of that name taking as many arguments as
     * the call passes: all arguments for a procedure, those that are not OUT for a function.
     */
    protected void resolveCall() throws SQLException
    {
        // Runs at most once per statement, even when the lookup finds nothing.
        if (callResolved || (!isFunction && !isProcedure))
            return;
        callResolved = true;
        String sql = preparedSQL.trim();
        String head = isFunction ? "select * from " : "call ";
        int open = sql.indexOf('(');
        // The text must begin as translateEscape wrote it; otherwise nothing is resolved, and
        // callResolved stays set.
        if (!sql.startsWith(head) || open < 0)
            return;
        String name = sql.substring(head.length(), open).trim();
        // The call's arguments, split at the commas outside quotes and parentheses.
        Vector args = new Vector();
        int depth = 0;
        int start = open + 1;
        // Stops at the ')' that closes the argument list, where depth drops to -1; 'f(?, g(1,2),
        // ?)' gives '?', 'g(1,2)' and '?'.
        for (int i = start; i < sql.length() && depth >= 0; i++)
        {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"')
                i = skipQuoted(sql, i) - 1;
            else if (c == '(')
                depth++;
            else if ((c == ')' && --depth < 0) || (c == ',' && depth == 0))
            {
                args.addElement(sql.substring(start, i).trim());
                start = i + 1;
            }
        }
        // An empty call f() gives one empty string, which is removed so that it counts as zero
        // arguments.
        if (args.size() == 1 && "".equals(args.elementAt(0)))
            args.removeAllElements();
        String schema = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
        {
            schema = catalogName(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        // The name, and the schema when given, are passed as values of a prepared statement on the
        // same connection.
        java.sql.PreparedStatement ps = connection.prepareStatement(
                "select p.proargmodes, p.proargnames, p.protype, p.pronargs"
                + " from sys_catalog.sys_proc p, sys_catalog.sys_namespace n"
                + " where p.pronamespace = n.oid and p.proname = ?"
                + (schema == null ? "" : " and n.nspname = ?") + " order by p.oid");
        try
        {
            ps.setString(1, catalogName(name));
            if (schema != null)
                ps.setString(2, schema);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // A procedure takes all its arguments, a function those that are not OUT.
                String[] modes = arrayElements(rs.getString(1));
                boolean proc = "p".equals(rs.getString(3));
                // When there are no modes, the declared argument count pronargs is used.
                int count = modes.length == 0 ? rs.getInt(4) : 0;
                for (int i = 0; i < modes.length; i++)
                {
                    if (proc || !(modes[i].equals("o") || modes[i].equals("t")))
                        count++;
                }
                // Routines whose count differs are skipped, so the first match in oid order is
                // used.
                if (count != args.size())
                    continue;
                String[] names = arrayElements(rs.getString(2));
                int par = isFunction ? 1 : 0;
                int arg = 0;
                // Walks the declared arguments (i) and the call's arguments (arg) together,
                // skipping a function's 'o' and 't' ones. Only a '?' argument moves par, so a
                // literal argument takes no parameter slot.
                for (int i = 0; arg < args.size(); i++)
                {
                    String m = i < modes.length ? modes[i] : "i";
                    if (!proc && (m.equals("o") || m.equals("t")))
                        continue;
                    if ("?".equals(args.elementAt(arg)) && par < parameters.length)
                    {
                        // For proargmodes {i,b} and a call p(?, ?), parameter 1 gets mode 1 and
                        // parameter 2 gets mode 2; 'o' gives 4.
                        parameters[par].parIOType = m.equals("b") ? 2 : m.equals("o") ? 4 : 1;
                        parameters[par].colName = i < names.length ? names[i] : "";
                        par++;
                    }
                    arg++;
                }
                callFound = true;
                return;
            }
        }
        finally
        {
            // The lookup statement is closed even when the query fails.
            ps.close();
        }
    }

    /**
     * A routine or schema name as the catalog keeps it: quoted names as written, others in upper
     * case.
     */
    private static String catalogName(String name)
    {
        name = name.trim();
        // "My""Proc" becomes My"Proc, and proc becomes PROC.
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
            return name.substring(1, name.length() - 1).replace("\"\"", "\"");
        return name.toUpperCase();
    }

    /**
     * The elements of a one-dimensional array value in its text form, e.g. {i,b} or {a,"",c};
     * quotes around an element are dropped. None for NULL or {}.
     */
    public static String[] arrayElements(String array)
    {
        // A length of 2 or less covers NULL and {}.
        if (array == null || array.length() <= 2)
            return new String[0];
        // split with -1 keeps empty elements, so {a,,b} gives three.
        String[] e = array.substring(1, array.length() - 1).split(",", -1);
        for (int i = 0; i < e.length; i++)
        {
            // Only the outer quotes are removed, so "" becomes an empty string.
            if (e[i].length() > 1 && e[i].startsWith("\""))
                e[i] = e[i].substring(1, e[i].length() - 1);
        }
        return e;
    }

    /**
     * The column of result that holds the returned value of this parameter: the values come in
     * the order of the parameters that return one. Moves result onto its row.
     */
    protected int checkIndex(int parameterIndex) throws SQLException
    {
        checkClosed();
        if (!isFunction && !isProcedure)
            throw new KSQLException("This statement does not call a function or procedure.");
        if (parameterIndex < 1 || parameterIndex > parameters.length)
            throw new KSQLException("kingbase.par.colIndex");
        if (!parameters[parameterIndex - 1].isregist)
            throw new KSQLException("Parameter {0} was not registered as an OUT parameter.",
                    new Integer(parameterIndex));
        // The row is entered on first use: when the cursor is still before the first row, next()
        // moves it there, and an empty result is an error.
        if (result == null || !hasResultSet || (result.getRow() == 0 && !result.next()))
            throw new KSQLException("No OUT values: the call has not been executed.");
        int column = 1;
        // Counts the earlier parameters that return a value. For {? = call f(?, ?)} with parameter
        // 2 IN, parameter 1 is column 1 and parameter 3 is column 2.
        for (int i = 0; i < parameterIndex - 1; i++)
        {
            int m = parameters[i].parIOType;
            if (m == 2 || m == 4 || m == 5)
                column++;
        }
        return column;
    }

    /**
     * The 1-based parameter index of a named parameter.
     */
    protected int nameToIndex(String name) throws SQLException
    {
        resolveCall();
        // The match ignores case, and the first parameter with that name wins.
        for (int i = 0; parameters != null && i < parameters.length; i++)
        {
            if (parameters[i].colName != null && parameters[i].colName.equalsIgnoreCase(name))
                return i + 1;
        }
        throw new KSQLException("No parameter named {0}.", name);
    }

    public boolean wasNull() throws SQLException
    {
        // Refers to the last value read from result by any getter.
        return result.wasNull();
    }

    public String getString(int parameterIndex) throws SQLException
    {
        return result.getString(checkIndex(parameterIndex));
    }

    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        return result.getBoolean(checkIndex(parameterIndex));
    }

    public byte getByte(int parameterIndex) throws SQLException
    {
        return result.getByte(checkIndex(parameterIndex));
    }

    public short getShort(int parameterIndex) throws SQLException
    {
        return result.getShort(checkIndex(parameterIndex));
    }

    public int getInt(int parameterIndex) throws SQLException
    {
        return result.getInt(checkIndex(parameterIndex));
    }

    public long getLong(int parameterIndex) throws SQLException
    {
        return result.getLong(checkIndex(parameterIndex));
    }

    public float getFloat(int parameterIndex) throws SQLException
    {
        return result.getFloat(checkIndex(parameterIndex));
    }

    public double getDouble(int parameterIndex) throws SQLException
    {
        return result.getDouble(checkIndex(parameterIndex));
    }

    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        return result.getBigDecimal(checkIndex(parameterIndex), scale);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        return result.getBigDecimal(checkIndex(parameterIndex));
    }

    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        return result.getBytes(checkIndex(parameterIndex));
    }

    public Date getDate(int parameterIndex) throws SQLException
    {
        return result.getDate(checkIndex(parameterIndex));
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        return result.getDate(checkIndex(parameterIndex), cal);
    }

    public Time getTime(int parameterIndex) throws SQLException
    {
        return result.getTime(checkIndex(parameterIndex));
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        return result.getTime(checkIndex(parameterIndex), cal);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return result.getTimestamp(checkIndex(parameterIndex));
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        return result.getTimestamp(checkIndex(parameterIndex), cal);
    }

    /**
     * A ref cursor's value comes as the result set of the cursor's rows.
     */
    public Object getObject(int parameterIndex) throws SQLException
    {
        int column = checkIndex(parameterIndex);
        // A refcursor column with a value is opened by the subclass as the cursor's rows; a NULL
        // one goes to the plain getObject.
        if ("refcursor".equalsIgnoreCase(result.getMetaData().getColumnTypeName(column))
                && result.getString(column) != null)
            return createRefCursorResultSet(result.getString(column));
        return result.getObject(column);
    }

    public Object getObject(int parameterIndex, Map map) throws SQLException
    {
        return result.getObject(checkIndex(parameterIndex), map);
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        return result.getObject(checkIndex(parameterIndex), type);
    }

    public Ref getRef(int parameterIndex) throws SQLException
    {
        return result.getRef(checkIndex(parameterIndex));
    }

    public Blob getBlob(int parameterIndex) throws SQLException
    {
        return result.getBlob(checkIndex(parameterIndex));
    }

    public Clob getClob(int parameterIndex) throws SQLException
    {
        return result.getClob(checkIndex(parameterIndex));
    }

    public Array getArray(int parameterIndex) throws SQLException
    {
        return result.getArray(checkIndex(parameterIndex));
    }

    public java.net.URL getURL(int parameterIndex) throws SQLException
    {
        return result.getURL(checkIndex(parameterIndex));
    }
}
