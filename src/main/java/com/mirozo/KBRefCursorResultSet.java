package com.mirozo;

/**
 * A result set read from a server cursor that a function or procedure returned.
 */
public interface KBRefCursorResultSet
{
    /**
     * @return the name of the server cursor
     */
    public String getRefCursor();
}
