package com.mirozo.jdbc4;

import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint made by Connection.setSavepoint. An unnamed savepoint has an id and is called
 * JDBC_SAVEPOINT_&lt;id&gt; on the server; a named one goes by its name, quoted.
 */
public class Jdbc4Savepoint implements Savepoint
{
    private int id;
    private String name;

    public Jdbc4Savepoint(int id)
    {
        this.id = id;
    }

    public Jdbc4Savepoint(String name)
    {
        this.name = name;
    }

    public int getSavepointId() throws SQLException
    {
        if (name != null)
            throw new KSQLException("A named savepoint has no id.");
        return id;
    }

    public String getSavepointName() throws SQLException
    {
        if (name == null)
            throw new KSQLException("An unnamed savepoint has no name.");
        return name;
    }

    /**
     * @return the identifier used in SAVEPOINT, ROLLBACK TO SAVEPOINT and RELEASE SAVEPOINT
     */
    public String getSQLName()
    {
        if (name == null)
            return "JDBC_SAVEPOINT_" + id;
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
