/*
 * Adds the JDBC 3 result set methods on top of AbstractJdbc2ResultSet. URL, Ref and Array methods
 * throw not-implemented. Blob and Clob updates go through updateValue, and Clob updates are
 * refused below database version 40100. getObject turns the column's SQL type into the matching
 * typed getter. Every cursor move, insertRow, updateRow and close runs releaseSource, which drops
 * the large-object list and bit set, so that large-object bookkeeping does not carry over from one
 * row to the next. close picks closeSV4 or the subclass's closeSV3 by database version.
 */
package com.mirozo.jdbc3;

import com.mirozo.Driver;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2ResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;

public abstract class AbstractJdbc3ResultSet extends AbstractJdbc2ResultSet
{
    /**
     * Kept together with largeObjectBit: closeBlobAndClob clears both and sets both back to null.
     * This class never assigns either field a value other than null.
     */
    protected ArrayList largeObjectList = null;
    protected BitSet largeObjectBit = null;
    
    public AbstractJdbc3ResultSet(BaseStatement statement, Field[] fields, Vector tuples, String status, int updateCount,
	    long insertOID, boolean binaryCursor)
    {
	super(statement, fields, tuples, status, updateCount, insertOID, binaryCursor);
    }

    public URL getURL(int columnIndex) throws SQLException
    {
	throw Driver.notImplemented();
    }

    public URL getURL(String columnName) throws SQLException
    {
	throw Driver.notImplemented();
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
	throw Driver.notImplemented();
    }

    public void updateRef(String columnName, Ref x) throws SQLException
    {
	throw Driver.notImplemented();
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
	// columnIndex is 1-based, so the field's metadata is at columnIndex - 1.
	if (Driver.isDebug) Driver.debug("in update String " + fields[columnIndex - 1].getName() + " = " + x);
	updateValue(columnIndex, x);
    }

    public void updateBlob(String columnName, Blob x) throws SQLException
    {
	// findColumn turns the name into the 1-based index that the int overload expects.
	updateBlob(findColumn(columnName), x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
	// The version check comes before any other work, so below 40100 nothing is written and the
	// debug line is never reached.
	if (connection.getDatabaseVersion() < 40100) { throw Driver.notImplemented(); }
	if (Driver.isDebug) Driver.debug("in update String " + fields[columnIndex - 1].getName() + " = " + x);
	updateValue(columnIndex, x);
    }

    public void updateClob(String columnName, Clob x) throws SQLException
    {
	if (connection.getDatabaseVersion() < 40100) { throw Driver.notImplemented(); }
	updateClob(findColumn(columnName), x);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException
    {
	throw Driver.notImplemented();
    }

    public void updateArray(String columnName, Array x) throws SQLException
    {
	throw Driver.notImplemented();
    }

    public Object getObject(int i) throws SQLException
    {
	// this_row holds the current row's raw values. Setting wasNullFlag here makes wasNull() report
	// this column before any conversion runs.
	wasNullFlag = (this_row[i - 1] == null);
	if (wasNullFlag) return null;

	// some fields can be null, mainly from those returned by MetaData
	// methods
	Field field = fields[i - 1];
	if (field == null)
	{
	    wasNullFlag = true;
	    return null;
	}

	switch (field.getSQLType())
	{
	case Types.ARRAY:
	    return getArray(i);
	case Types.BIGINT:
	    return new Long(getLong(i));
	case Types.INTEGER:
	    return new Integer(getInt(i));
	case Types.SMALLINT:
	    return new Short(getShort(i));
	case Types.TINYINT:
	    return new Byte(getByte(i));
	case Types.NUMERIC:
	    int scale = -1;
	    if (field.getMod() != -1)
	    {
	    	// The scale is the type modifier minus the connection's varhdrsz, keeping the low 16
	    	// bits. For example, a mod of 131078 with a varhdrsz of 4 gives 131074 & 0xFFFF = 2. A
	    	// mod of -1 leaves the scale at -1 for getBigDecimal.
	    	scale = (field.getMod() - connection.getVarhdrsz()) & 0xFFFF;
	    }	
	    return getBigDecimal(i, scale);
	case Types.REAL:
	    return new Float(getFloat(i));
	case Types.DOUBLE:
	    return new Double(getDouble(i));
	case Types.CHAR:
	case Types.VARCHAR:
	case Types.LONGVARCHAR:
	case 3614:
	case 3615:
	    {
		return getString(i);
	    }
	case Types.BIT:
	    return getBitString(i);
	case Types.BLOB:
	    return getBlob(i);
	case Types.CLOB:
	    return getClob(i);
	case Types.VARBINARY: 
	case Types.LONGVARBINARY:
    		return getBytes(i);
	case Types.BINARY:
	    return getBytes(i);
	case Types.DATE:
	    return getDate(i);
	case Types.TIME:
	    return getTime(i);
	case Types.TIMESTAMP:
	    return getTimestamp(i);
	case Types.BOOLEAN:
	    // Returns the shared Boolean constants rather than allocating a new object.
	    return getBoolean(i) ? Boolean.TRUE : Boolean.FALSE;
	case Types.OTHER:
	case Types.JAVA_OBJECT:
	    default :
	    {
		// Any other type: INTERVAL names (leading blanks ignored), "unknown" and none come back as
		// strings, and the rest are built by the connection from the type name and the string
		// value, or come back as strings when the connection has no class for the type.
		String typeName = field.getPGType();
		if (typeName != null && typeName.trim().startsWith("INTERVAL"))
		{
			return getString(i);
		}
		if (typeName == null || typeName.equalsIgnoreCase("unknown"))
		{
			return getString(i);
		}
		else
		{
		    String s = getString(i);
		    Object o = connection.getObject(field.getPGType(), s);
		    // When the connection returns null for this type name, the caller still gets the
		    // column's string value.
		    return o != null ? o : s;
		}
	    }
	}
    }

    /**
     * Only acts when the list exists and holds at least one entry; an empty list is left as it is.
     * Any exception thrown during the reset is swallowed, so the cursor methods that call this
     * through releaseSource cannot fail here.
     */
    public void closeBlobAndClob(){
    	try{
			if (largeObjectList != null && largeObjectList.size() > 0)
			{
			    largeObjectList.clear();
			    largeObjectBit.clear();
			    largeObjectList = null;
			    largeObjectBit = null;
			}
    	}catch (Exception e) {

		}
    }
    
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        return super.getAsciiStream(columnIndex);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
    	return super.getBinaryStream(columnIndex);
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
    	return super.getUnicodeStream(columnIndex);
    }
    
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
    	return super.getCharacterStream(columnIndex);
    }
    
    /**
     * Shared hook run by every cursor move, close and row change in this class.
     */
    protected void releaseSource()
    {
    	closeBlobAndClob();
    }
   
    public boolean next() throws SQLException
    { 
    	// Large-object state is released before moving, so it belongs to the row being left, not
    	// to the one reached.
    	releaseSource();
    	return super.next();
    }

    public void close() throws SQLException
    {
        // At 40100 and above, large objects are released and then the superclass closes. Below
        // that, close goes entirely to the subclass's closeSV3, and releaseSource is not called on
        // that path.
        if ( connection.getDatabaseVersion() >= 40100)
        {
        	// for sv4 driver
        	closeSV4();
        }
        else 
		{
        	// for sv3 driver
        	closeSV3();
        }
    }

    private void closeSV4() throws SQLException
    {
    	releaseSource();
    	super.close();
    }
    
    public abstract void closeSV3() throws SQLException;

    public synchronized void updateRow() throws SQLException
    {
    	// The release runs after the update, so the update is sent while the large-object list is
    	// still in place. insertRow below releases before inserting.
    	super.updateRow();
    	releaseSource();
    }
    
    public synchronized void insertRow() throws SQLException
    {
    	releaseSource();
    	super.insertRow();
    }

    public boolean first() throws SQLException
    {
    	releaseSource();
    	return super.first();
    }
    
    public void beforeFirst() throws SQLException
    {
    	releaseSource();
    	super.beforeFirst();
    }
    
    public boolean previous() throws SQLException
    {
    	releaseSource();
        return super.previous();
    }
    
    public boolean last() throws SQLException
    {
    	releaseSource();
        return super.last();
    }
    
    public void afterLast() throws SQLException
    {
    	releaseSource();
    	super.afterLast();
    }
    
    public boolean relative(int rows) throws SQLException
    {
    	// The release happens even if the move fails or lands outside the rows.
    	releaseSource();
        return super.relative(rows);
    }

    public boolean absolute(int index) throws SQLException
    {
    	releaseSource();
        return super.absolute(index);
    }
}
