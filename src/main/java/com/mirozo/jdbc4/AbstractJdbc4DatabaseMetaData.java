/*
 * Adds the JDBC4 metadata methods on top of the JDBC3 layer. getFunctionColumns reuses the
 * version-specific procedure-column queries and relabels their first three columns. getFunctions
 * builds its own query over sys_proc, sys_namespace and sys_description. Both fold patterns to
 * upper case on a case-insensitive connection and choose query details from getDatabaseVersion();
 * the other methods throw kingbase.unimplemented.
 */
package com.mirozo.jdbc4;

import com.mirozo.core.BaseResultSet;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2ResultSet;
import com.mirozo.jdbc3.AbstractJdbc3DatabaseMetaData;
import com.mirozo.util.KSQLException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;

/* 
 * This class should not ever be used directly. It is just a base class for
 * JDBC4 database metadata implementations.
 */
public abstract class AbstractJdbc4DatabaseMetaData extends AbstractJdbc3DatabaseMetaData
{

    public AbstractJdbc4DatabaseMetaData(AbstractJdbc4Connection conn)
    {
        super(conn);
    }

    public boolean autoCommitFailureClosesAllResultSets()
            throws SQLException
    {
        // Each method of this kind fails at call time with a KSQLException instead of returning a
        // value, so callers must handle the SQLException.
        throw new KSQLException("kingbase.unimplemented");
    }

    public ResultSet getClientInfoProperties()
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)
            throws SQLException
    {
        // Folding happens before any query runs, so "my_fn%" is matched as "MY_FN%"; null is kept
        // as null.
        if (!connection.getCaseSensitive()) {
            catalog = catalog == null ? null : catalog.toUpperCase();
            schemaPattern = schemaPattern == null ? null : schemaPattern.toUpperCase();
            functionNamePattern = functionNamePattern == null ? null
                    : functionNamePattern.toUpperCase();
            columnNamePattern = columnNamePattern == null ? null
                    : columnNamePattern.toUpperCase();
        }

        ResultSet rs = null;
        // Only from 50100 can the server tell functions from procedures; before that every
        // routine is read.
        if (connection.getDatabaseVersion() >= 50100) {
            rs = getProcedureColumnsSV5(catalog, schemaPattern, functionNamePattern,
                    columnNamePattern, true);
        } else {
            rs = getProcedureColumnsSV4(catalog, schemaPattern, functionNamePattern,
                    columnNamePattern, true);

        }
        // Rename the first three procedure columns to their function equivalents
        Field[] fields = ((AbstractJdbc2ResultSet) rs).getFields();
        // Only columns 0 to 2 are relabelled, as varchar fields sized by getMaxNameLength(); later
        // columns keep their procedure-query names. The cast assumes both query variants return an
        // AbstractJdbc2ResultSet.
        fields[0] = new Field(connection, "FUNCTION_CAT", iVarcharOid, getMaxNameLength());
        fields[1] = new Field(connection, "FUNCTION_SCHEM", iVarcharOid, getMaxNameLength());
        fields[2] = new Field(connection, "FUNCTION_NAME", iVarcharOid, getMaxNameLength());
        return rs;
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
            throws SQLException
    {
        // The version is read once for both ESCAPE decisions below. The catalog argument is never
        // read, and FUNCTION_CAT is always NULL.
        int serverVersion = connection.getDatabaseVersion();
        if (!connection.getCaseSensitive()) {
            schemaPattern = schemaPattern == null ? null : schemaPattern.toUpperCase();
            functionNamePattern = functionNamePattern == null ? null
                    : functionNamePattern.toUpperCase();
        }
        StringBuilder sql = new StringBuilder();
        // The three NULL columns fill the positions between FUNCTION_NAME and REMARKS, and every
        // row reports DatabaseMetaData.functionReturnsTable as FUNCTION_TYPE.
        sql.append("SELECT ").append("NULL AS FUNCTION_CAT, ").append("n.nspname AS FUNCTION_SCHEM, ").append("p.proname AS FUNCTION_NAME, ").append("NULL, ").append("NULL, ").append("NULL, ").append("d.description AS REMARKS, ").append(DatabaseMetaData.functionReturnsTable).append(" AS FUNCTION_TYPE ");
        sql.append(" FROM ").append("sys_catalog.sys_namespace n, ").append("sys_catalog.sys_proc p ");
        sql.append(" LEFT JOIN sys_catalog.sys_description d ON (p.oid=d.objoid) ");
        // These LEFT JOINs add no output column and no WHERE condition, so they never drop a
        // function row; a function without a description still appears with REMARKS NULL.
        sql.append(" LEFT JOIN sys_catalog.sys_class c ON (d.classoid=c.oid AND c.relname='SYS_PROC') ");
        sql.append(" LEFT JOIN sys_catalog.sys_namespace pn ON (c.relnamespace=pn.oid AND pn.nspname='SYS_CATALOG') ");
        sql.append(" WHERE p.pronamespace=n.oid ");
        // A null or empty schema pattern adds no filter. Example: a case-insensitive connection at
        // version 40100 turns "public" into AND n.nspname LIKE 'PUBLIC' ESCAPE '\', where the Java
        // "\\" yields one backslash.
        if (schemaPattern != null && !"".equals(schemaPattern)) {
            sql.append(" AND n.nspname LIKE '").append(escapeQuotes(schemaPattern) + "'");
            if (serverVersion >= 40100) {
                sql.append(" ESCAPE '\\'");
            }

        }
        // Unlike the schema check, only null skips this filter; an empty name pattern is still
        // added as LIKE ''.
        if (functionNamePattern != null) {
            sql.append(" AND p.proname LIKE '").append(escapeQuotes(functionNamePattern) + "'");
            if (serverVersion >= 40100) {
                sql.append(" ESCAPE '\\'");
            }

        }
        sql.append(" AND p.protype = 'f'");
        sql.append(" ORDER BY FUNCTION_SCHEM, FUNCTION_NAME ");
        Statement stmt = connection.createStatement();
        BaseResultSet rs;
        try {
            rs = (BaseResultSet) stmt.executeQuery(sql.toString());
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
        // On success the statement stays open, because under JDBC closing a Statement also closes
        // its ResultSet; it is attached to rs instead.
        rs.setTemporaryStatement(stmt);
        return rs;
    }

    public RowIdLifetime getRowIdLifetime()
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public ResultSet getSchemas(String catalog, String schemaPattern)
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public boolean supportsStoredFunctionsUsingCallSyntax()
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public boolean isWrapperFor(Class<?> iface)
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }

    public <T> T unwrap(Class<T> iface)
            throws SQLException
    {
        throw new KSQLException("kingbase.unimplemented");
    }
}
