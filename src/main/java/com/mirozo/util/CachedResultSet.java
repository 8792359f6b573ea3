package com.mirozo.util;

import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.jdbc2.AbstractJdbc2Statement;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The client query cache (option UseResultSetCache=N): the rows of a query (a SELECT) are kept for
 * N seconds, and the same query with the same values, row limit and concurrency on a connection to
 * the same URL as the same user is answered from them in that time.
 */
public class CachedResultSet
{
    private static long cacheMillis = 0;

    /**
     * Key (URL, user, row limit, concurrency, SQL and values) to Object[] {Long time, Field[], Vector rows, Boolean binary}.
     */
    private static HashMap cache = new HashMap();

    public static synchronized void setCacheSecond(int seconds)
    {
        cacheMillis = seconds * 1000L;
    }

    /**
     * Keeps a copy of the rows of a query.
     */
    public static synchronized void addResultSetCached(BaseStatement stmt, String sql, Object[] binds, Field[] fields,
            Vector tuples, boolean binaryCursor) throws SQLException
    {
        // Not for the connection's own SQL (no text), nor the first chunk of a cursor.
        if (!isQuery(sql) || ((AbstractJdbc2Statement) stmt).isDelare)
            return;
        long now = System.currentTimeMillis();
        for (Iterator it = cache.values().iterator(); it.hasNext();)
        {
            if (now - ((Long) ((Object[]) it.next())[0]).longValue() >= cacheMillis)
                it.remove();
        }
        if (cacheMillis > 0)
            cache.put(key(stmt, sql, binds), new Object[] { new Long(now), fields, copy(tuples),
                    Boolean.valueOf(binaryCursor) });
    }

    /**
     * @return a new result set of the statement holding a copy of the cached rows, or null when the
     *         query is not cached or its entry is older than the cache time
     */
    public static BaseResultSet getResultSetCached(BaseStatement stmt, String sql, Object[] binds)
            throws SQLException
    {
        if (!isQuery(sql))
            return null;
        Object[] entry;
        synchronized (CachedResultSet.class)
        {
            entry = (Object[]) cache.get(key(stmt, sql, binds));
            if (entry == null || System.currentTimeMillis() - ((Long) entry[0]).longValue() >= cacheMillis)
                return null;
        }
        Vector tuples = copy((Vector) entry[2]);
        return stmt.createResultSet((Field[]) entry[1], tuples, "SELECT " + tuples.size(), 0, 0,
                ((Boolean) entry[3]).booleanValue());
    }

    private static String key(BaseStatement stmt, String sql, Object[] binds) throws SQLException
    {
        AbstractJdbc2Connection conn = (AbstractJdbc2Connection) stmt.getKBConnection();
        return conn.getURL() + "\u0000" + conn.getUserName() + "\u0000" + stmt.getMaxRows() + "\u0000"
                + stmt.getResultSetConcurrency() + "\u0000" + sql + "\u0000" + Arrays.deepToString(binds);
    }

    /**
     * Only queries are cached: other SQL that returns rows (... RETURNING) must run every time.
     */
    private static boolean isQuery(String sql)
    {
        return sql != null && sql.trim().toLowerCase().startsWith("select");
    }

    /**
     * A copy of the row list and of each row's column array, so that changes to a result set's rows
     * do not reach the cache.
     */
    private static Vector copy(Vector tuples)
    {
        Vector result = new Vector(tuples.size());
        for (int i = 0; i < tuples.size(); i++)
        {
            result.addElement(((byte[][]) tuples.elementAt(i)).clone());
        }
        return result;
    }
}
