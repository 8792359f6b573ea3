package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.core.QueryExecutor;
import com.mirozo.util.DataConverter;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The rows of one result as the executor received them: a Vector of byte[][] (one byte[] per
 * column, null for SQL NULL) with the fields that describe the columns. Values are decoded from
 * the text form the server sends; columns in binary format are converted first. A result read
 * through a declared cursor fetches its next chunk when next() runs out of rows.
 */
public abstract class AbstractJdbc2ResultSet implements BaseResultSet
{
    protected BaseStatement statement;
    protected BaseConnection connection;

    /**
     * Column i is fields[i - 1]. Null when the result has no row description.
     */
    protected Field[] fields;

    /**
     * One byte[][] per row; null when the result has no rows (a command).
     */
    protected Vector rows;

    /**
     * The current row, null before the first and after the last row.
     */
    protected byte[][] this_row;

    /**
     * Index into rows of the current row: -1 before the first, rows.size() after the last.
     */
    protected int current_row = -1;

    protected boolean wasNullFlag = false;
    protected boolean isClosed = false;
    protected String status;
    protected int updateCount;
    protected long insertOID;
    protected boolean binaryCursor;

    /**
     * Hidden key columns at the end of fields; they are not counted as columns.
     */
    protected int numInternalKeys = 0;

    /**
     * Server cursor position after the rows received, from the executor.
     */
    protected int fetchPosition = 0;

    /**
     * 0 until setFetchSize: the statement's fetch size then applies.
     */
    protected int fetchSize = 0;

    /**
     * Rows of earlier chunks of a declared cursor, so getRow counts from the first chunk.
     */
    protected int rowOffset = 0;

    /**
     * Row count asked for by the last fetch of a declared cursor: first the statement's, then this
     * result set's own.
     */
    private int lastFetchCount = -1;

    protected Statement temporaryStatement = null;
    protected SQLWarning warnings = null;
    private int fetchDirection = ResultSet.FETCH_FORWARD;

    /**
     * Upper-cased column name to 1-based index, built on the first findColumn after the fields
     * were set (callers may rename fields after execution).
     */
    private HashMap columnNameIndexMap = null;

    public AbstractJdbc2ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status,
            int updateCount, long insertOID, boolean binaryCursor)
    {
        this.statement = statement;
        this.connection = statement.getKBConnection();
        this.fields = fields;
        this.rows = tuples;
        this.status = status;
        this.updateCount = updateCount;
        this.insertOID = insertOID;
        this.binaryCursor = binaryCursor;
        if (statement instanceof AbstractJdbc2Statement && fields != null)
            rowKeyTable = ((AbstractJdbc2Statement) statement).rowKeyTable;
        numInternalKeys = (rowKeyTable == null ? 0 : 1);
        if (getDeclaredCursorName() != null)
            lastFetchCount = ((AbstractJdbc2Statement) statement).fetchSize;
    }

    public void reInit(Field[] fields, Vector tuples, String status, int updateCount, long insertOID,
            boolean binaryCursor) throws SQLException
    {
        this.fields = fields;
        this.rows = tuples;
        this.status = status;
        this.updateCount = updateCount;
        this.insertOID = insertOID;
        this.binaryCursor = binaryCursor;
        this.current_row = -1;
        this.this_row = null;
        this.columnNameIndexMap = null;
    }

    public void setFetchPosition(int fetchPosition)
    {
        this.fetchPosition = fetchPosition;
    }

    public BaseStatement getKBStatement()
    {
        return statement;
    }

    public int getColumnCount()
    {
        return fields == null ? 0 : fields.length;
    }

    public int getTupleCount()
    {
        return rows == null ? 0 : rows.size();
    }

    public void setTemporaryStatement(Statement stmt)
    {
        temporaryStatement = stmt;
    }

    /**
     * @return the live field array; renaming a field here renames the column for findColumn
     */
    public Field[] getFields()
    {
        return fields;
    }

    public String getStatusString()
    {
        return status;
    }

    /**
     * @return the update count of the command
     */
    public int getResultCount()
    {
        return updateCount;
    }

    public long getLastOID()
    {
        return insertOID;
    }

    /**
     * @return true when the server sent a row description, i.e. the result has columns
     */
    public boolean reallyResultSet()
    {
        return fields != null;
    }

    /**
     * @return true for a result with columns other than the single void column of a void function
     */
    public boolean reallyResultSetExceptVoid() throws SQLException
    {
        return fields != null && !(fields.length == 1 && "void".equalsIgnoreCase(fields[0].getPGType()));
    }

    protected void releaseSource()
    {
    }

    // ------------------------------------------------------------------ cursor movement

    public boolean next() throws SQLException
    {
        checkClosed();
        leaveRow();
        if (rows == null)
            return false;
        if (current_row + 1 >= rows.size() && !fetchMore())
            return setRow(rows.size());
        return setRow(current_row + 1);
    }

    /**
     * Moves to row i of the rows held, clamped to before the first row (-1) or after the last.
     *
     * @return true when that is a row
     */
    private boolean setRow(int i)
    {
        current_row = Math.max(-1, Math.min(i, rows.size()));
        boolean onRow = current_row >= 0 && current_row < rows.size();
        this_row = onRow ? (byte[][]) rows.elementAt(current_row) : null;
        return onRow;
    }

    /**
     * Fetches the next chunk of a declared cursor into this result set, which reInit refills.
     *
     * @return true when the chunk holds rows
     */
    private boolean fetchMore() throws SQLException
    {
        String cursor = getDeclaredCursorName();
        if (cursor == null || rows.size() == 0 || cursorExhausted())
            return false;
        int count = getFetchSize();
        if (count <= 0)
            count = ((AbstractJdbc2Connection) connection).getFetchSize();
        rowOffset += rows.size();
        lastFetchCount = count;
        QueryExecutor.execute(new String[] { "fetch forward " + count + " from " + cursor }, new Object[0], this);
        return rows != null && rows.size() > 0;
    }

    /**
     * @return the name of the cursor the statement declared for this query, or null when the rows
     *         did not come through a declared cursor
     */
    private String getDeclaredCursorName()
    {
        return statement instanceof AbstractJdbc2Statement ? ((AbstractJdbc2Statement) statement).getDeclaredCursorName()
                : null;
    }

    public boolean previous() throws SQLException
    {
        checkScrollable();
        leaveRow();
        return setRow(current_row - 1);
    }

    public boolean first() throws SQLException
    {
        return absolute(1);
    }

    public boolean last() throws SQLException
    {
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException
    {
        checkScrollable();
        leaveRow();
        setRow(-1);
    }

    public void afterLast() throws SQLException
    {
        checkScrollable();
        leaveRow();
        setRow(rows.size());
    }

    /**
     * A positive index counts from the first row, a negative one from the last; 0 goes before the
     * first row.
     */
    public boolean absolute(int index) throws SQLException
    {
        checkScrollable();
        leaveRow();
        return setRow(index > 0 ? index - 1 : index == 0 ? -1 : rows.size() + index);
    }

    public boolean relative(int rowCount) throws SQLException
    {
        checkScrollable();
        leaveRow();
        return setRow(current_row + rowCount);
    }

    public int getRow() throws SQLException
    {
        checkClosed();
        if (rows == null || current_row < 0 || current_row >= rows.size())
            return 0;
        return rowOffset + current_row + 1;
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkClosed();
        return rowOffset == 0 && current_row < 0 && getTupleCount() > 0;
    }

    public boolean isAfterLast() throws SQLException
    {
        checkClosed();
        return rows != null && current_row >= rows.size() && rowOffset + rows.size() > 0;
    }

    public boolean isFirst() throws SQLException
    {
        checkClosed();
        return rowOffset == 0 && current_row == 0 && getTupleCount() > 0;
    }

    public boolean isLast() throws SQLException
    {
        checkClosed();
        if (rows == null || rows.size() == 0 || current_row != rows.size() - 1)
            return false;
        return getDeclaredCursorName() == null || cursorExhausted();
    }

    /**
     * @return true when the last fetch of the cursor gave fewer rows than it asked for
     */
    private boolean cursorExhausted()
    {
        return lastFetchCount > 0 && rows.size() < lastFetchCount;
    }

    public void close() throws SQLException
    {
        closeInternal();
    }

    /**
     * The real close, which subclasses reach without going through the virtual close().
     */
    protected void closeInternal() throws SQLException
    {
        if (isClosed)
            return;
        isClosed = true;
        if (getDeclaredCursorName() != null && ((AbstractJdbc2Statement) statement).result == this)
            ((AbstractJdbc2Statement) statement).closeDeclaredCursor();
        rows = null;
        this_row = null;
        if (temporaryStatement != null)
        {
            temporaryStatement.close();
            temporaryStatement = null;
        }
    }

    // ------------------------------------------------------------------ state

    public boolean wasNull() throws SQLException
    {
        return wasNullFlag;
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

    public String getCursorName() throws SQLException
    {
        return connection.getCursorName();
    }

    public Statement getStatement() throws SQLException
    {
        return statement;
    }

    public int getType() throws SQLException
    {
        return statement.getResultSetType();
    }

    public int getConcurrency() throws SQLException
    {
        return statement.getResultSetConcurrency();
    }

    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        if (direction != ResultSet.FETCH_FORWARD && getType() == ResultSet.TYPE_FORWARD_ONLY)
            throw new KSQLException("Invalid fetch direction {0} for a FORWARD_ONLY ResultSet.", new Integer(direction));
        fetchDirection = direction;
    }

    public int getFetchSize() throws SQLException
    {
        return fetchSize > 0 ? fetchSize : statement.getFetchSize();
    }

    public void setFetchSize(int rowCount) throws SQLException
    {
        if (rowCount < 0)
            throw new KSQLException("kingbase.stat.illegalpara");
        fetchSize = rowCount;
    }

    public int findColumn(String columnName) throws SQLException
    {
        checkClosed();
        if (columnNameIndexMap == null)
        {
            columnNameIndexMap = new HashMap();
            for (int i = (fields == null ? 0 : fields.length - numInternalKeys) - 1; i >= 0; i--)
            {
                columnNameIndexMap.put(fields[i].getName().toUpperCase(), new Integer(i + 1));
            }
        }
        Integer index = columnName == null ? null : (Integer) columnNameIndexMap.get(columnName.toUpperCase());
        if (index == null)
            throw new KSQLException("The column name {0} was not found in this ResultSet.", columnName);
        return index.intValue();
    }

    // ------------------------------------------------------------------ getters by index

    public String getString(int columnIndex) throws SQLException
    {
        byte[] value = getRawValue(columnIndex);
        if (value == null)
            return null;
        Field field = fields[columnIndex - 1];
        if (isBinaryColumn(field))
            return binaryToString(field, value);
        return connection.getEncoding().decode(value);
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return false;
        s = s.trim().toLowerCase();
        if (s.equals("t") || s.equals("true") || s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("on"))
            return true;
        if (s.equals("f") || s.equals("false") || s.equals("0") || s.equals("n") || s.equals("no") || s.equals("off"))
            return false;
        throw badValue("boolean", s);
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        return (byte) getIntegral(columnIndex, Byte.MIN_VALUE, Byte.MAX_VALUE, "byte");
    }

    public short getShort(int columnIndex) throws SQLException
    {
        return (short) getIntegral(columnIndex, Short.MIN_VALUE, Short.MAX_VALUE, "short");
    }

    public int getInt(int columnIndex) throws SQLException
    {
        return (int) getIntegral(columnIndex, Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
    }

    public long getLong(int columnIndex) throws SQLException
    {
        return getIntegral(columnIndex, Long.MIN_VALUE, Long.MAX_VALUE, "long");
    }

    public float getFloat(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return 0;
        try
        {
            return Float.parseFloat(s.trim());
        }
        catch (NumberFormatException e)
        {
            return toBigDecimal(s, "float").floatValue();
        }
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return 0;
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return toBigDecimal(s, "double").doubleValue();
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return getBigDecimal(columnIndex, -1);
    }

    /**
     * @param scale the scale of the result, rounding half up; -1 keeps the value's own scale
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        BigDecimal value = toBigDecimal(s, "BigDecimal");
        return scale == -1 ? value : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * A bytea column in text format is unescaped (hex or escape form); a binary column or a
     * binary cursor gives its bytes as received; any other column gives its text bytes.
     */
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        byte[] value = getRawValue(columnIndex);
        if (value == null)
            return null;
        Field field = fields[columnIndex - 1];
        if (binaryCursor || isBinaryColumn(field))
            return value;
        int type = field.getSQLType();
        if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY)
            return unescapeBytea(value);
        return value;
    }

    public Date getDate(int columnIndex) throws SQLException
    {
        return getDate(columnIndex, null);
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        Calendar c = toCalendar(s, cal);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Date(c.getTimeInMillis());
    }

    public Time getTime(int columnIndex) throws SQLException
    {
        return getTime(columnIndex, null);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        Calendar c = toCalendar(s, cal);
        c.set(Calendar.ERA, GregorianCalendar.AD);
        c.set(1970, Calendar.JANUARY, 1);
        return new Time(c.getTimeInMillis());
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return getTimestamp(columnIndex, null);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        int[] nanos = new int[1];
        Timestamp ts = new Timestamp(parseDateTime(s, cal, nanos).getTimeInMillis());
        ts.setNanos(nanos[0]);
        return ts;
    }

    /**
     * @return the text of a Types.BIT column, e.g. "1010"
     */
    public Object getBitString(int columnIndex) throws SQLException
    {
        return getString(columnIndex);
    }

    public Oid getOid(int column) throws SQLException
    {
        String s = getString(column);
        if (s == null)
            return null;
        return new Oid(s, connection.getOidBytes());
    }

    public Object getObject(int columnIndex, Map map) throws SQLException
    {
        if (map == null || map.isEmpty())
            return getObject(columnIndex);
        throw Driver.notImplemented();
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        Object value;
        if (type == String.class)
            value = getString(columnIndex);
        else if (type == Integer.class)
            value = new Integer(getInt(columnIndex));
        else if (type == Long.class)
            value = new Long(getLong(columnIndex));
        else if (type == Short.class)
            value = new Short(getShort(columnIndex));
        else if (type == Byte.class)
            value = new Byte(getByte(columnIndex));
        else if (type == Double.class)
            value = new Double(getDouble(columnIndex));
        else if (type == Float.class)
            value = new Float(getFloat(columnIndex));
        else if (type == Boolean.class)
            value = Boolean.valueOf(getBoolean(columnIndex));
        else if (type == BigDecimal.class)
            value = getBigDecimal(columnIndex);
        else if (type == byte[].class)
            value = getBytes(columnIndex);
        else if (type == Date.class)
            value = getDate(columnIndex);
        else if (type == Time.class)
            value = getTime(columnIndex);
        else if (type == Timestamp.class)
            value = getTimestamp(columnIndex);
        else if (type == Blob.class)
            value = getBlob(columnIndex);
        else if (type == Clob.class)
            value = getClob(columnIndex);
        else
        {
            value = getObject(columnIndex);
            if (value != null && !type.isInstance(value))
                throw new KSQLException("Cannot convert the column to the type {0}.", type.getName());
        }
        return wasNullFlag ? null : type.cast(value);
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new ByteArrayInputStream(encodeString(s, "ASCII"));
    }

    /**
     * @deprecated as in java.sql.ResultSet: the value as UTF-16 bytes
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new ByteArrayInputStream(encodeString(s, "UTF-16BE"));
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        byte[] b = getBytes(columnIndex);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new StringReader(s);
    }

    public Ref getRef(int columnIndex) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Array getArray(int columnIndex) throws SQLException
    {
        throw Driver.notImplemented();
    }

    // ------------------------------------------------------------------ getters by label

    public String getString(String columnName) throws SQLException
    {
        return getString(findColumn(columnName));
    }

    public boolean getBoolean(String columnName) throws SQLException
    {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(String columnName) throws SQLException
    {
        return getByte(findColumn(columnName));
    }

    public short getShort(String columnName) throws SQLException
    {
        return getShort(findColumn(columnName));
    }

    public int getInt(String columnName) throws SQLException
    {
        return getInt(findColumn(columnName));
    }

    public long getLong(String columnName) throws SQLException
    {
        return getLong(findColumn(columnName));
    }

    public float getFloat(String columnName) throws SQLException
    {
        return getFloat(findColumn(columnName));
    }

    public double getDouble(String columnName) throws SQLException
    {
        return getDouble(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException
    {
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * @deprecated as in java.sql.ResultSet
     */
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public byte[] getBytes(String columnName) throws SQLException
    {
        return getBytes(findColumn(columnName));
    }

    public Date getDate(String columnName) throws SQLException
    {
        return getDate(findColumn(columnName));
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException
    {
        return getDate(findColumn(columnName), cal);
    }

    public Time getTime(String columnName) throws SQLException
    {
        return getTime(findColumn(columnName));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException
    {
        return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(String columnName) throws SQLException
    {
        return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnName), cal);
    }

    public InputStream getAsciiStream(String columnName) throws SQLException
    {
        return getAsciiStream(findColumn(columnName));
    }

    /**
     * @deprecated as in java.sql.ResultSet
     */
    public InputStream getUnicodeStream(String columnName) throws SQLException
    {
        return getUnicodeStream(findColumn(columnName));
    }

    public InputStream getBinaryStream(String columnName) throws SQLException
    {
        return getBinaryStream(findColumn(columnName));
    }

    public Reader getCharacterStream(String columnName) throws SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }

    public Object getObject(String columnName) throws SQLException
    {
        return getObject(findColumn(columnName));
    }

    public Object getObject(String columnName, Map map) throws SQLException
    {
        return getObject(findColumn(columnName), map);
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException
    {
        return getObject(findColumn(columnName), type);
    }

    public Ref getRef(String columnName) throws SQLException
    {
        return getRef(findColumn(columnName));
    }

    public Blob getBlob(String columnName) throws SQLException
    {
        return getBlob(findColumn(columnName));
    }

    public Clob getClob(String columnName) throws SQLException
    {
        return getClob(findColumn(columnName));
    }

    public Array getArray(String columnName) throws SQLException
    {
        return getArray(findColumn(columnName));
    }

    // ------------------------------------------------------------------ row changes

    /**
     * The table of an updatable result (see AbstractJdbc2Statement.rowKeyTable); null when the
     * result cannot be changed. Its last field is then the row id (ctid) of each row.
     */
    private String rowKeyTable = null;

    /**
     * Column index (Integer) to the value given by an updateXxx call, for updateRow/insertRow.
     */
    private HashMap updateValues = new HashMap();
    private boolean onInsertRow = false;

    /**
     * The rows (by identity) this result set wrote with updateRow or insertRow.
     */
    private HashSet updatedRows = new HashSet();
    private HashSet insertedRows = new HashSet();

    /**
     * Stores the value of a column of the current row or the insert row until updateRow or
     * insertRow writes it.
     */
    protected void updateValue(int columnIndex, Object value) throws SQLException
    {
        checkUpdateable();
        checkResultSet(columnIndex); // the insert row counts as a row
        updateValues.put(new Integer(columnIndex), value);
    }

    /**
     * @return true when this result set has written the current row with updateRow
     */
    public boolean rowUpdated() throws SQLException
    {
        checkClosed();
        return this_row != null && updatedRows.contains(this_row);
    }

    /**
     * @return true when this result set added the current row with insertRow
     */
    public boolean rowInserted() throws SQLException
    {
        checkClosed();
        return this_row != null && insertedRows.contains(this_row);
    }

    /**
     * @return always false: deleteRow removes the row from the result set, so a deleted row is
     *         never the current one
     */
    public boolean rowDeleted() throws SQLException
    {
        checkClosed();
        return false;
    }

    /**
     * Adds the insert row to the table and to the end of this result set (read back with its
     * defaults and row id); the cursor stays on an empty insert row.
     */
    public void insertRow() throws SQLException
    {
        checkUpdateable();
        if (!onInsertRow)
            throw new KSQLException("Not on the insert row.");
        StringBuffer cols = new StringBuffer();
        StringBuffer values = new StringBuffer();
        Integer[] columns = bufferedColumns();
        for (int i = 0; i < columns.length; i++)
        {
            cols.append(i == 0 ? "" : ", ").append(columnName(columns[i].intValue()));
            values.append(i == 0 ? "?" : ", ?");
        }
        String sql = "INSERT INTO " + rowKeyTable
                + (columns.length == 0 ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + values + ")")
                + " RETURNING " + selectList();
        byte[][] row = writeRow(sql, columns, new String[0]);
        rows.addElement(row);
        insertedRows.add(row);
        this_row = new byte[fields.length][];
    }

    /**
     * Writes the buffered values of the current row to the table, found by its row id, and takes
     * the row as the server stored it (with its new row id).
     */
    public void updateRow() throws SQLException
    {
        checkOnRow();
        if (updateValues.isEmpty())
            return;
        StringBuffer sets = new StringBuffer();
        Integer[] columns = bufferedColumns();
        for (int i = 0; i < columns.length; i++)
            sets.append(i == 0 ? "" : ", ").append(columnName(columns[i].intValue())).append(" = ?");
        byte[][] row = writeRow("UPDATE " + rowKeyTable + " SET " + sets
                + " WHERE ctid = cast(? as tid) RETURNING " + selectList(), columns, new String[] { rowKey() });
        if (row == null)
            throw new KSQLException("The row to update was not found in the table.");
        rows.setElementAt(row, current_row);
        this_row = row;
        updatedRows.add(row);
    }

    /**
     * Deletes the current row from the table and from this result set; the cursor is then before
     * the row that followed it.
     */
    public void deleteRow() throws SQLException
    {
        checkOnRow();
        writeRow("DELETE FROM " + rowKeyTable + " WHERE ctid = cast(? as tid)", new Integer[0],
                new String[] { rowKey() });
        rows.removeElementAt(current_row);
        current_row--;
        this_row = null;
    }

    /**
     * Reads the current row again from the table, at its latest row id (currtid2 follows the
     * row's updates); buffered updates are dropped. A row deleted from the table stays as it was.
     */
    public void refreshRow() throws SQLException
    {
        checkOnRow();
        byte[][] row = writeRow("SELECT " + selectList() + " FROM " + rowKeyTable
                + " WHERE ctid = currtid2(?, cast(? as tid))", new Integer[0],
                new String[] { rowKeyTable, rowKey() });
        if (row != null)
        {
            rows.setElementAt(row, current_row);
            this_row = row;
        }
    }

    public void cancelRowUpdates() throws SQLException
    {
        checkUpdateable();
        if (onInsertRow)
            throw new KSQLException("Cannot call cancelRowUpdates() when on the insert row.");
        updateValues.clear();
    }

    /**
     * The insert row starts with every column NULL; the current row is remembered.
     */
    public void moveToInsertRow() throws SQLException
    {
        checkUpdateable();
        updateValues.clear();
        onInsertRow = true;
        this_row = new byte[fields.length][];
    }

    public void moveToCurrentRow() throws SQLException
    {
        checkUpdateable();
        leaveRow();
    }

    /**
     * Drops buffered updates and leaves the insert row for the remembered current row.
     */
    private void leaveRow()
    {
        updateValues.clear();
        if (onInsertRow)
        {
            onInsertRow = false;
            setRow(current_row);
        }
    }

    private void checkUpdateable() throws SQLException
    {
        checkClosed();
        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE)
            throw new KSQLException("The ResultSet is not updatable: the statement is CONCUR_READ_ONLY.");
        if (rowKeyTable == null)
            throw new KSQLException("The ResultSet is not updatable: the query must select from one table only.");
    }

    /**
     * Checks that the result set can be changed and is on a row, not on the insert row.
     */
    private void checkOnRow() throws SQLException
    {
        checkUpdateable();
        if (onInsertRow)
            throw new KSQLException("Not allowed on the insert row.");
        if (this_row == null)
            throw new KSQLException("The ResultSet is not positioned on a row; call next() first.");
    }

    /**
     * @return the buffered column indexes in ascending order
     */
    private Integer[] bufferedColumns()
    {
        Integer[] columns = (Integer[]) updateValues.keySet().toArray(new Integer[0]);
        java.util.Arrays.sort(columns);
        return columns;
    }

    private String columnName(int columnIndex)
    {
        return "\"" + fields[columnIndex - 1].getName().replaceAll("\"", "\"\"") + "\"";
    }

    /**
     * @return the columns of the result and the row id, as the query lists them
     */
    private String selectList()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < fields.length; i++)
            sb.append(columnName(i)).append(", ");
        return sb.append("ctid").toString();
    }

    /**
     * @return the text of the current row's row id
     */
    private String rowKey() throws SQLException
    {
        return connection.getEncoding().decode(this_row[fields.length - 1]);
    }

    /**
     * Runs sql with the buffered values of columns as its first parameters, then the strings
     * given; clears the buffer.
     *
     * @return the first row the statement returned, null when none
     */
    private byte[][] writeRow(String sql, Integer[] columns, String[] more) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement(sql);
        try
        {
            for (int i = 0; i < columns.length; i++)
                setRowValue(ps, i + 1, columns[i].intValue(), updateValues.get(columns[i]));
            for (int i = 0; i < more.length; i++)
                ps.setString(columns.length + 1 + i, more[i]);
            byte[][] row = null;
            if (ps.execute())
            {
                AbstractJdbc2ResultSet rs = (AbstractJdbc2ResultSet) ps.getResultSet();
                if (rs.next())
                    row = rs.this_row;
            }
            updateValues.clear();
            return row;
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Binds one buffered value. A BLOB or CLOB column takes bytes, characters and streams as a new
     * large object; streams for other columns are read into a value; bytes for a character column
     * are text.
     */
    private void setRowValue(PreparedStatement ps, int index, int columnIndex, Object value)
            throws SQLException
    {
        int type = fields[columnIndex - 1].getSQLType();
        if (type == Types.BLOB || type == Types.CLOB)
        {
            // the statement's stream setters write a large object for a parameter of this type
            ((AbstractJdbc2Statement) ps).parameters[index - 1].parSQLType = type;
            if (value instanceof byte[])
                value = new ByteArrayInputStream((byte[]) value);
            else if (value instanceof char[])
                value = new CharArrayReader((char[]) value);
            else if (value instanceof String)
                value = new StringReader((String) value);
        }
        else if (value instanceof byte[]
                && (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR))
        {
            value = connection.getEncoding().decode((byte[]) value);
        }
        if (value instanceof InputStream)
            ps.setBinaryStream(index, (InputStream) value);
        else if (value instanceof Reader)
            ps.setCharacterStream(index, (Reader) value);
        else
            ps.setObject(index, value);
    }

    public void updateNull(int columnIndex) throws SQLException
    {
        updateValue(columnIndex, null);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        updateValue(columnIndex, Boolean.valueOf(x));
    }

    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        updateValue(columnIndex, new Byte(x));
    }

    public void updateShort(int columnIndex, short x) throws SQLException
    {
        updateValue(columnIndex, new Short(x));
    }

    public void updateInt(int columnIndex, int x) throws SQLException
    {
        updateValue(columnIndex, new Integer(x));
    }

    public void updateLong(int columnIndex, long x) throws SQLException
    {
        updateValue(columnIndex, new Long(x));
    }

    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        updateValue(columnIndex, new Float(x));
    }

    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        updateValue(columnIndex, new Double(x));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        updateValue(columnIndex, x);
    }

    /**
     * @param scale the scale a BigDecimal value is rounded (half up) to; other values are kept
     */
    public void updateObject(int columnIndex, Object x, int scale) throws SQLException
    {
        updateValue(columnIndex,
                x instanceof BigDecimal ? ((BigDecimal) x).setScale(scale, RoundingMode.HALF_UP) : x);
    }

    /**
     * Stores at most length bytes of the stream, as ASCII text.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        Object b = readValue(x, null, length);
        updateValue(columnIndex, b == null ? null : new String((byte[]) b, 0));
    }

    /**
     * Stores at most length bytes of the stream.
     */
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        updateValue(columnIndex, readValue(x, null, length));
    }

    /**
     * Stores at most length characters of the reader, as a String.
     */
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
    {
        updateValue(columnIndex, readValue(null, x, length));
    }

    /**
     * @return at most length bytes of in (byte[]), or at most length characters of reader
     *         (String); null when both are null
     */
    private static Object readValue(InputStream in, Reader reader, int length) throws SQLException
    {
        try
        {
            if (in != null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; length > 0 && (n = in.read(b, 0, Math.min(b.length, length))) > 0; length -= n)
                    out.write(b, 0, n);
                return out.toByteArray();
            }
            if (reader == null)
                return null;
            StringBuffer out = new StringBuffer();
            char[] c = new char[8192];
            for (int n; length > 0 && (n = reader.read(c, 0, Math.min(c.length, length))) > 0; length -= n)
                out.append(c, 0, n);
            return out.toString();
        }
        catch (java.io.IOException e)
        {
            throw new KSQLException("kingbase.updateable.ioerror", e);
        }
    }

    public void updateNull(String columnName) throws SQLException
    {
        updateNull(findColumn(columnName));
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException
    {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(String columnName, byte x) throws SQLException
    {
        updateByte(findColumn(columnName), x);
    }

    public void updateShort(String columnName, short x) throws SQLException
    {
        updateShort(findColumn(columnName), x);
    }

    public void updateInt(String columnName, int x) throws SQLException
    {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(String columnName, long x) throws SQLException
    {
        updateLong(findColumn(columnName), x);
    }

    public void updateFloat(String columnName, float x) throws SQLException
    {
        updateFloat(findColumn(columnName), x);
    }

    public void updateDouble(String columnName, double x) throws SQLException
    {
        updateDouble(findColumn(columnName), x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateString(String columnName, String x) throws SQLException
    {
        updateString(findColumn(columnName), x);
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException
    {
        updateBytes(findColumn(columnName), x);
    }

    public void updateDate(String columnName, Date x) throws SQLException
    {
        updateDate(findColumn(columnName), x);
    }

    public void updateTime(String columnName, Time x) throws SQLException
    {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException
    {
        updateTimestamp(findColumn(columnName), x);
    }

    public void updateObject(String columnName, Object x) throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException
    {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException
    {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException
    {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(String columnName, Reader x, int length) throws SQLException
    {
        updateCharacterStream(findColumn(columnName), x, length);
    }

    // ------------------------------------------------------------------ helpers

    protected void checkClosed() throws SQLException
    {
        if (isClosed)
            throw new KSQLException("This ResultSet is closed.");
    }

    private void checkScrollable() throws SQLException
    {
        checkClosed();
        if (getType() == ResultSet.TYPE_FORWARD_ONLY)
            throw new KSQLException("Operation requires a scrollable ResultSet, but this ResultSet is FORWARD_ONLY.");
        if (rows == null)
            rows = new Vector();
    }

    /**
     * Checks that the result set is open, on a row, and that the column exists.
     */
    protected void checkResultSet(int column) throws SQLException
    {
        checkClosed();
        if (this_row == null)
            throw new KSQLException("The ResultSet is not positioned on a row; call next() first.");
        if (column < 1 || column > fields.length - numInternalKeys)
            throw new KSQLException("kingbase.res.colrange");
    }

    /**
     * @return the bytes of the column in the current row, null for SQL NULL; sets wasNullFlag
     */
    private byte[] getRawValue(int columnIndex) throws SQLException
    {
        checkResultSet(columnIndex);
        byte[] value = this_row[columnIndex - 1];
        wasNullFlag = (value == null);
        return value;
    }

    /**
     * Format code 2 (mixed) leaves the choice to the type: Field.isBinary says which are binary.
     */
    private static boolean isBinaryColumn(Field field)
    {
        return field.getFormatCode() == Field.FORMAT_TYPE_BINARY
                || (field.getFormatCode() == Field.FORMAT_TYPE_MIXED && Field.isBinary(field.getOID()));
    }

    /**
     * The text form of a binary value: big-endian integers, IEEE floats, raw bytea (as \x hex).
     */
    private String binaryToString(Field field, byte[] value) throws SQLException
    {
        long n = 0;
        for (int i = 0; i < value.length && i < 8; i++)
            n = (n << 8) | (value[i] & 0xFF);
        switch (field.getOID().getIntValue())
        {
        case 21:
            return Short.toString((short) n);
        case 23:
            return Integer.toString((int) n);
        case 20:
        case 26:
        case 28:
            return Long.toString(n);
        case 8098:
            return Byte.toString((byte) n);
        case 700:
            return Float.toString(Float.intBitsToFloat((int) n));
        case 701:
            return Double.toString(Double.longBitsToDouble(n));
        case 17:
            return DataConverter.toByteaHex(value);
        default:
            return connection.getEncoding().decode(value);
        }
    }

    /**
     * Decodes the text form of a bytea: "\x" followed by hex digits, or the escape form with
     * "\\" and "\ooo" octal.
     */
    private static byte[] unescapeBytea(byte[] s)
    {
        if (s.length >= 2 && s[0] == '\\' && s[1] == 'x')
        {
            byte[] out = new byte[(s.length - 2) / 2];
            for (int i = 0; i < out.length; i++)
            {
                out[i] = (byte) (Character.digit(s[2 + 2 * i], 16) << 4 | Character.digit(s[3 + 2 * i], 16));
            }
            return out;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length);
        for (int i = 0; i < s.length; i++)
        {
            if (s[i] == '\\' && i + 1 < s.length && s[i + 1] == '\\')
            {
                out.write('\\');
                i++;
            }
            else if (s[i] == '\\' && i + 3 < s.length)
            {
                out.write((s[i + 1] - '0') * 64 + (s[i + 2] - '0') * 8 + (s[i + 3] - '0'));
                i += 3;
            }
            else
            {
                out.write(s[i]);
            }
        }
        return out.toByteArray();
    }

    private long getIntegral(int columnIndex, long min, long max, String type) throws SQLException
    {
        String s = getString(columnIndex);
        if (s == null)
            return 0;
        long value;
        try
        {
            value = Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            BigDecimal d = toBigDecimal(s, type);
            if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
                throw badValue(type, s);
            return d.longValue();
        }
        if (value < min || value > max)
            throw badValue(type, s);
        return value;
    }

    /**
     * Reads a number; also takes the boolean texts (as 1 and 0) and money text such as
     * "-$1,234.56" or "($1,234.56)".
     */
    private BigDecimal toBigDecimal(String s, String type) throws SQLException
    {
        s = s.trim();
        try
        {
            return new BigDecimal(s);
        }
        catch (NumberFormatException e)
        {
        }
        if (s.equalsIgnoreCase("t") || s.equalsIgnoreCase("true"))
            return BigDecimal.ONE;
        if (s.equalsIgnoreCase("f") || s.equalsIgnoreCase("false"))
            return BigDecimal.ZERO;
        try
        {
            BigDecimal d = new BigDecimal(s.replaceAll("[^0-9.]", ""));
            return (s.startsWith("-") || s.startsWith("(")) ? d.negate() : d;
        }
        catch (NumberFormatException e)
        {
            throw badValue(type, s);
        }
    }

    private static SQLException badValue(String type, String value)
    {
        return new KSQLException("Bad value for type {0} : {1}", new Object[] { type, value });
    }

    private static byte[] encodeString(String s, String charset) throws SQLException
    {
        try
        {
            return s.getBytes(charset);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new KSQLException("kingbase.unusual", e);
        }
    }

    /**
     * A Calendar set to a date/time text in ISO style: "2024-01-02", "12:34:56.5",
     * "2024-01-02 12:34:56.123456+08", "12:00:00-05:30", with an optional " BC". An offset in the
     * text wins over the zone of cal; without either the default zone applies.
     */
    private Calendar toCalendar(String s, Calendar cal) throws SQLException
    {
        return parseDateTime(s, cal, new int[1]);
    }

    private Calendar parseDateTime(String text, Calendar cal, int[] nanos) throws SQLException
    {
        String s = text.trim();
        boolean bc = s.endsWith(" BC");
        if (bc)
            s = s.substring(0, s.length() - 3);
        int year = 1970, month = 1, day = 1, hour = 0, minute = 0, second = 0;
        int offset = 0;
        boolean hasOffset = false;
        try
        {
            int[] pos = new int[1];
            int colon = s.indexOf(':');
            int dash = s.indexOf('-', 1);
            if (dash > 0 && (colon < 0 || dash < colon))
            {
                year = number(s, pos);
                pos[0]++;
                month = number(s, pos);
                pos[0]++;
                day = number(s, pos);
                while (pos[0] < s.length() && (s.charAt(pos[0]) == ' ' || s.charAt(pos[0]) == 'T'))
                    pos[0]++;
            }
            if (colon > 0)
            {
                hour = number(s, pos);
                pos[0]++;
                minute = number(s, pos);
                if (pos[0] < s.length() && s.charAt(pos[0]) == ':')
                {
                    pos[0]++;
                    second = number(s, pos);
                }
                if (pos[0] < s.length() && s.charAt(pos[0]) == '.')
                {
                    int start = ++pos[0];
                    int fraction = number(s, pos);
                    for (int i = pos[0] - start; i < 9; i++)
                        fraction *= 10;
                    nanos[0] = fraction;
                }
            }
            if (pos[0] < s.length())
            {
                char sign = s.charAt(pos[0]++);
                if (sign != '+' && sign != '-')
                    throw new NumberFormatException();
                offset = number(s, pos) * 3600;
                if (pos[0] < s.length() && s.charAt(pos[0]) == ':')
                {
                    pos[0]++;
                    offset += number(s, pos) * 60;
                }
                if (pos[0] < s.length() && s.charAt(pos[0]) == ':')
                {
                    pos[0]++;
                    offset += number(s, pos);
                }
                if (pos[0] != s.length())
                    throw new NumberFormatException();
                offset = (sign == '-' ? -offset : offset) * 1000;
                hasOffset = true;
            }
        }
        catch (RuntimeException e)
        {
            throw badValue("date/time", text);
        }
        Calendar c;
        if (hasOffset)
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        else if (cal != null)
            c = (Calendar) cal.clone();
        else
            c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, nanos[0] / 1000000);
        if (bc)
            c.set(Calendar.ERA, GregorianCalendar.BC);
        if (hasOffset)
        {
            long millis = c.getTimeInMillis() - offset;
            c = cal != null ? (Calendar) cal.clone() : Calendar.getInstance();
            c.setTimeInMillis(millis);
        }
        return c;
    }

    /**
     * Reads the digits at pos[0] and moves pos[0] past them.
     */
    private static int number(String s, int[] pos)
    {
        int start = pos[0];
        while (pos[0] < s.length() && Character.isDigit(s.charAt(pos[0])))
            pos[0]++;
        return Integer.parseInt(s.substring(start, pos[0]));
    }
}
