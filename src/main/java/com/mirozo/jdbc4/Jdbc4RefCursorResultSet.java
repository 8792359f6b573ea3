package com.mirozo.jdbc4;

import com.mirozo.KBRefCursorResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.QueryExecutor;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The rows of a server cursor that a function or procedure returned, read whole when the result
 * set is made.
 */
public class Jdbc4RefCursorResultSet extends Jdbc4ResultSet implements KBRefCursorResultSet
{
    private String refCursorName;

    public Jdbc4RefCursorResultSet(BaseStatement statement, String refCursorName) throws SQLException
    {
        super(statement, null, new Vector(), null, 0, 0L, false);
        this.refCursorName = refCursorName;
        QueryExecutor.execute(new String[] { "FETCH ALL IN \"" + refCursorName.replace("\"", "\"\"") + "\"" },
                new Object[0], this);
    }

    public String getRefCursor()
    {
        return refCursorName;
    }
}
