/*
 * Adds the JDBC4 result-set methods on top of AbstractJdbc3ResultSet, using the current row array
 * this_row, the column descriptors fields, and the wasNullFlag and isClosed state kept by the
 * parent classes. Reads go through getSQLXML, which records whether the cell is null before
 * wrapping it, and getObject sends SQLXML-typed columns there. Every label-based overload resolves
 * the name with findColumn and calls its index-based twin. Update methods either pass the stream,
 * reader or object straight to updateValue, or first drain it into a byte or char array in memory.
 */
package com.mirozo.jdbc4;

import com.mirozo.Driver;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc3.AbstractJdbc3ResultSet;
import com.mirozo.util.KSQLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.Vector;

/**
 * This class implements the java.sql.ResultSet interface for JDBC4. Most of the
 * implementation is done in the parent classes; this class adds the JDBC4 methods.
 */
public abstract class AbstractJdbc4ResultSet extends AbstractJdbc3ResultSet {

    public AbstractJdbc4ResultSet(BaseStatement statement, Field[] fields, Vector rows,
            String status, int updateCount, long insertOID, boolean binaryCursor) {
        super(statement, fields, rows, status, updateCount, insertOID, binaryCursor);
    }

    public int getHoldability() throws SQLException {
        // The value comes from the owning connection, which must be an AbstractJdbc4Connection for
        // this cast to succeed.
        return ((AbstractJdbc4Connection) this.connection).getHoldability();
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public String getNString(int columnIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public String getNString(String columnLabel) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        // Columns are 1-based, so column 3 reads this_row[2]; the flag is set before returning so
        // that a following wasNull() reports on this column.
        wasNullFlag = (this_row[columnIndex - 1] == null);
        if (wasNullFlag) {
            return null;
        }
        return new Jdbc4SQLXML(this, columnIndex);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        // findColumn turns the label into the 1-based index expected by the int overload.
        return getSQLXML(findColumn(columnLabel));
    }

    public boolean isClosed() throws SQLException {
        return isClosed;
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("in update updateAsciiStream "
                    + fields[columnIndex - 1].getName() + " = " + x);
        }
        // The whole stream is copied into memory one byte at a time until read() returns -1, so no
        // length bound applies here.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int b;
        try {
            while ((b = x.read()) != -1) {
                outputStream.write(b);
            }
        } catch (IOException e) {
            // The IOException is passed along as the cause of the SQLException.
            throw new KSQLException("kingbase.updateable.ioerror", e);
        }
        byte data[] = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // updateValue receives the drained byte array, not the stream itself.
        updateValue(columnIndex, data);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        int column = findColumn(columnLabel);
        updateAsciiStream(column, x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length)
            throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("in update updateAsciiStream "
                    + fields[columnIndex - 1].getName() + " = " + x + " length= "
                    + length);
        }
        // Narrows the length to int and hands off to the int overload from the parent classes.
        updateAsciiStream(columnIndex, x, (int) length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length)
            throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateAsciiStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateBinaryStream"
                    + fields[columnIndex - 1].getName() + " = " + x);
        }
        // Unlike updateAsciiStream, the stream is handed to updateValue unread.
        updateValue(columnIndex, x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x)
            throws SQLException {
        int column = findColumn(columnLabel);
        updateBinaryStream(column, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length)
            throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateBinaryStream"
                    + fields[columnIndex - 1].getName() + " = " + x + " length= "
                    + length);
        }
        // Narrows the length to int and hands off to the int overload from the parent classes.
        updateBinaryStream(columnIndex, x, (int) length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length)
            throws SQLException {
        int column = findColumn(columnLabel);
        updateBinaryStream(column, x, length);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateBlob" + fields[columnIndex - 1].getName()
                    + " = " + x);
        }
        // Without a length the stream is stored unread; the length overloads below read it into a
        // byte array instead.
        updateValue(columnIndex, x);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        int column = findColumn(columnLabel);
        updateBlob(column, x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length)
            throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateBlob" + fields[columnIndex - 1].getName()
                    + " = " + x + " length = " + length);
        }
        // Goes to the synchronized int overload in this class, which reads at most length bytes.
        updateBlob(columnIndex, x, (int) length);
    }

    public void updateBlob(String columnLabel, InputStream x, long length)
            throws SQLException {
        int column = findColumn(columnLabel);
        updateBlob(column, x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateCharacterStream"
                    + fields[columnIndex - 1].getName() + " = " + x);
        }
        // The reader is stored unread; the length overload hands off to the int version from the
        // parent classes.
        updateValue(columnIndex, x);
    }

    public void updateCharacterStream(String columnLabel, Reader x)
            throws SQLException {
        int column = findColumn(columnLabel);
        updateCharacterStream(column, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateCharacterStream"
                    + fields[columnIndex - 1].getName() + " = " + x + " length = "
                    + length);
        }
        // Narrows the length to int and hands off to the int overload from the parent classes.
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length)
            throws SQLException {
        int column = findColumn(columnLabel);
        updateCharacterStream(column, x, length);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateClob" + fields[columnIndex - 1].getName()
                    + " = " + x);
        }
        // Without a length the reader is stored unread; the length overloads read it into a char
        // array instead.
        updateValue(columnIndex, x);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        int column = findColumn(columnLabel);
        updateClob(column, x);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("is update updateClob" + fields[columnIndex - 1].getName()
                    + " = " + x + " length = " + length);
        }
        // Goes to the synchronized int overload in this class, which reads at most length
        // characters.
        updateClob(columnIndex, x, (int) length);
    }

    public void updateClob(String columnLabel, Reader x, long length)
            throws SQLException {
        int column = findColumn(columnLabel);
        updateClob(column, x, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNCharacterStream(String columnLabel, Reader x)
            throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNCharacterStream(String columnLabel, Reader reader,
            long length) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNClob(int columnIndex, Reader reader, long length)
            throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNClob(String columnLabel, Reader reader, long length)
            throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateNString(String columnLabel, String nString)
            throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject)
            throws SQLException {
        if (Driver.isDebug) {
            Driver.debug("in update SQLXML " + fields[columnIndex - 1].getName()
                    + " = " + xmlObject);
        }
        // The SQLXML object itself is stored as the pending column value.
        updateValue(columnIndex, xmlObject);
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject)
            throws SQLException {
        int column = findColumn(columnLabel);
        updateSQLXML(column, xmlObject);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    /**
     * Updates a blob column with up to length bytes read from the stream.
     *
     * @param columnIndex
     * @param x
     * @param length
     * @throws SQLException
     */
    public synchronized void updateBlob(int columnIndex, InputStream x,
            int length) throws SQLException {
        // A negative length throws NegativeArraySizeException here; a length of 0 gives an empty
        // array, and the read loop never runs.
        byte s[] = new byte[length];
        try {
            int n = 0;
            // Keeps reading into the remaining space until length bytes arrive or read returns 0
            // or -1; with length 10, reads of 4 and 6 give n = 10, but if the stream ends after 4
            // bytes the next read returns -1 and n stays 4.
            for (int r; n < length && (r = x.read(s, n, length - n)) > 0; n += r);
            // Trims the buffer to the n bytes actually read, so a short stream leaves no trailing
            // zero bytes; with n = 4 and length 10, the array shrinks to 4.
            s = java.util.Arrays.copyOf(s, n);
        } catch (IOException e) {
            throw new KSQLException(
                    "kingbase.updateable.ioerror");
        }
        // The column value is stored as a byte array, not as the stream.
        updateValue(columnIndex, s);
    }

    /**
     * Updates a clob column with up to length characters read from the reader.
     *
     * @param columnIndex
     * @param x
     * @param length
     * @throws SQLException
     */
    public synchronized void updateClob(int columnIndex, Reader x, int length)
            throws SQLException {
        // A negative length throws NegativeArraySizeException here; a length of 0 gives an empty
        // array, and the read loop never runs.
        char s[] = new char[length];
        try {
            int n = 0;
            // Same bounded loop as updateBlob, counting characters: it stops when length
            // characters are read or the reader returns 0 or -1.
            for (int r; n < length && (r = x.read(s, n, length - n)) > 0; n += r);
            // Trims the array to the characters actually read, so a reader that ends early leaves
            // no trailing '\0' characters.
            s = java.util.Arrays.copyOf(s, n);
        } catch (IOException e) {
            throw new KSQLException(
                    "kingbase.updateable.ioerror");
        }
        // The column value is stored as a char array, not as the reader.
        updateValue(columnIndex, s);
    }

    /**
     * Returns SQLXML columns as SQLXML objects; other types are handled by the
     * parent class.
     *
     * @param columnIndex
     * @return
     * @throws SQLException
     */
    public Object getObject(int columnIndex) throws SQLException {
        // The result set and index are checked first, before this_row is indexed below.
        checkResultSet(columnIndex);
        wasNullFlag = (this_row[columnIndex - 1] == null);
        if (wasNullFlag) {
            return null;
        }
        Field field = fields[columnIndex - 1];
        // A missing column descriptor is treated like SQL NULL, so wasNull() returns true for it
        // as well.
        if (field == null) {
            wasNullFlag = true;
            return null;
        }
        // Only Types.SQLXML is handled here; every other SQL type falls through to the parent
        // getObject.
        switch (field.getSQLType()) {
            case Types.SQLXML:
                return getSQLXML(columnIndex);
            default:
                return super.getObject(columnIndex);
        }
    }

}
