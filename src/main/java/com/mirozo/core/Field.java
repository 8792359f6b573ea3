/*
 * Holds the metadata of one result column: name, type oid, length, type modifier, source table oid
 * and column number, format code and a null indicator. Values are fixed at construction through a
 * chain of constructors that each add arguments; the real column name is the only one with a
 * setter. Whether the column is auto-increment is looked up lazily in the system catalog over the
 * field's own connection and cached, while type names and SQL types are delegated to that
 * connection by oid. A static check classifies a type oid as binary.
 */
package com.mirozo.core;

import com.mirozo.KBConnection;
import com.mirozo.util.KSQLException;
import com.mirozo.util.Oid;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Field implements Cloneable
{
    private int length;		// Internal Length of this field
    private Oid oid;			// OID of the type
    private int mod;			// type modifier of this field
    private String name;		// Name of this field
    private String realColName; // Real column name
    private KBConnection conn;	// Connection

    /**
     * Stays 0 unless a table-aware constructor sets it; a 0 table oid makes isAutoIncrement return
     * false without querying.
     */
    private Oid tableOid = new Oid(0); // table oid
    private int columnNumber = 0; // column index in table
    /**
     * -1 means not yet looked up; initAutoIncrement sets 0 or 1.
     */
    private int isAutoIncrement = -1;
    private int formatCode = FORMAT_TYPE_TEXT; // 0 is text, 1 is binary
    /**
     * 2 unless a constructor taking isNull sets it; getIsNull returns it unchanged.
     */
    private int typeNull = 2;

    public static final int FORMAT_TYPE_TEXT = 0;
    public static final int FORMAT_TYPE_BINARY = 1;
    public static final int FORMAT_TYPE_MIXED = 2;

    public Field(Oid tableOid, int columnNumber, KBConnection connection, String name, Oid oid, int length, int mod)
    {
        this(connection, name, oid, length, mod);
        this.tableOid = tableOid;
        this.columnNumber = columnNumber;
    }

    /**
     * Every other constructor chains into this one, so table oid and column number keep their
     * defaults unless a longer form sets them.
     */
    public Field(KBConnection connection, String name, Oid oid, int length, int mod)
    {
        conn = connection;
        this.name = name;
        this.oid = oid;
        this.length = length;
        this.mod = mod;
    }

    public Field(KBConnection connection, String name, Oid oid, int length)
    {
        // A type modifier of 0 is used when none is given.
        this(connection, name, oid, length, 0);
    }
    
    public Field(Oid tableOid, int columnNumber, BaseConnection connection, String name, Oid oid, int length, int mod, int formatCode)
    {
        this(tableOid, columnNumber, connection, name, oid, length, mod);
        this.formatCode = formatCode;
    }
    
    public Field(Oid tableOid, int columnNumber, BaseConnection connection, String name, Oid oid, int length, int mod,int formatCode,int isNull)
    {
        this(tableOid, columnNumber, connection, name, oid, length, mod,formatCode);
        this.typeNull = isNull;
    	
    }

    /**
     * isLongvarchar is not kept: the caller has already stored such a column's modifier as -1.
     */
    public Field(Oid tableOid, int columnNumber, BaseConnection connection, String name, Oid oid, int length, int mod, int formatCode, int isNull, boolean isLongvarchar)
    {
        this(tableOid, columnNumber, connection, name, oid, length, mod, formatCode, isNull);
    }

    public Oid getOID()
    {
        return oid;
    }

    /**
     * @return the oid of the table behind this field, 0 when there is none
     */
    public Oid getTableOid()
    {
        return tableOid;
    }

    public int getMod()
    {
        return mod;
    }
    
    public String getRealColName()
    {
        return realColName;
    }

    public void setRealColName(String colName)
    {
        realColName = colName;
    }
    
    public boolean isAutoIncrement()
    {
        // fast fail: if the table oid == 0, then there is no corresponding column in the database
        if(tableOid.getLongValue() == 0)
            return false;

        // Queried at most once when it succeeds; the answer is then cached in isAutoIncrement.
        if(isAutoIncrement < 0)
            initAutoIncrement();

        if(isAutoIncrement == 1)
            return true;
        else
            return false;
    }

    private void initAutoIncrement()
    {
        Statement stmt = null;
        try
        {
            // Runs a separate statement on the same connection the field came from.
            stmt = ((java.sql.Connection) conn).createStatement();
        	
            String sql = "select attseqoid from sys_catalog.sys_attribute where attrelid=" + tableOid.toString();
            ResultSet rs = stmt.executeQuery(sql + " and attnum=" + columnNumber);
            // If no row matches or the query throws, isAutoIncrement stays -1, so the answer is
            // false and the query runs again on the next call.
            if(rs.next())
            {
                // Any attseqoid above 0 counts as auto-increment; 0 or below gives 0.
                if (rs.getLong("attseqoid") > 0)
                    isAutoIncrement = 1;
                else
                    isAutoIncrement = 0;
            }
        }
        catch (SQLException sqle)
        {
            // ignore errors; the column is then reported as not auto-increment
            KSQLException ee = new KSQLException("");
        }
        finally
        {
            try
            {
                // also closes the result set
                if(stmt != null)
                    stmt.close();
            }
            catch (SQLException sqle)
            {
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public int getLength()
    {
        return length;
    }

    public int getFormatCode()
    {
        return formatCode;
    }

    public String getPGType() throws SQLException
    {
        // Both type lookups pass this field's oid to the connection.
        return conn.getPGType(oid);
    }

    public int getSQLType() throws SQLException
    {
        return conn.getSQLType(oid);
    }


    public int hashCode()
    {
        // Depends only on the name, so same-named fields hash alike; name must be non-null here.
        return name.hashCode();
    }
    
    /**
     * Shallow copy via Object.clone, sharing the oid, tableOid and connection references; since
     * the class implements Cloneable, super.clone succeeds and the fallback to this is not
     * reached.
     */
    public Object Clone()
    {
        Object result = null;
	    try 
	    {
	        result = super.clone();
	    }
	    catch(CloneNotSupportedException e) 
	    {
	        System.out.println("Clone isn't allow here in Field Class!");
	        result = this;
	    }	
        return result;
    }

    public static boolean isBinary(Oid oid)
    {
        // Switches on the oid's int value; only the nine listed values return true, all others
        // false.
        switch(oid.getIntValue())
        {
            case 26:
            case 28:
            case 8098:
            case 21:
            case 23:
            case 20:
            case 700:
            case 701:
            case 17:
                return true;
        }  
        return false;      
    }
    
    public int getIsNull(){
		return typeNull;
    	
    }

}
