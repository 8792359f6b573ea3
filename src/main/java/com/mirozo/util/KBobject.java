package com.mirozo.util;

import java.sql.SQLException;

/**
 * Base of the value types that the connection builds for server types it knows by name
 * (Connection.getObject(type, value), addDataType). A subclass needs a public no-argument
 * constructor; it parses the server's text form in setValue and prints it back in getValue.
 */
public class KBobject
{
    protected String type;
    protected String value;

    public KBobject()
    {
    }

    /**
     * @param type the server type name this object was built for
     */
    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    /**
     * @param value the server's text form of the value
     * @throws SQLException when the text cannot be parsed
     */
    public void setValue(String value) throws SQLException
    {
        this.value = value;
    }

    /**
     * @return the server's text form of the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Two objects are equal when they are of the same class and print the same text form.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || obj.getClass() != getClass())
            return false;
        String v = getValue();
        return v == null ? ((KBobject) obj).getValue() == null : v.equals(((KBobject) obj).getValue());
    }

    public int hashCode()
    {
        String v = getValue();
        return v == null ? 0 : v.hashCode();
    }

    public String toString()
    {
        return getValue();
    }
}
