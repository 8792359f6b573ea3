/*
 * Builds the procedure and function column listings of DatabaseMetaData in memory. One catalog
 * query reads every matching routine, and each routine's argument arrays are then turned into
 * rows. The rows are filtered by a column-name regex and packed into a result set created on the
 * same prepared statement. The public getProcedureColumns method and the SV4 and SV5 variants
 * differ only in the forFunctions flag and the SQL type filter they pass to a single private
 * builder. Column names and types come from the parallel PROCEDURE_COLUMNS and
 * PROCEDURE_COLUMN_TYPES tables, and FUNCTION_COLUMNS picks the subset used for functions. Driver
 * version numbers come from the connection's driver, and every other method throws the driver's
 * not-implemented exception.
 */
package com.mirozo.jdbc3;

import com.mirozo.Driver;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Field;
import com.mirozo.jdbc2.AbstractJdbc2Statement;
import com.mirozo.util.Oid;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Database metadata: the procedure and function column lookups that getProcedureColumns and
 * getFunctionColumns rest on. The other DatabaseMetaData methods throw kingbase.unimplemented.
 */
public abstract class AbstractJdbc3DatabaseMetaData implements DatabaseMetaData
{
    /**
     * Used for the case-sensitivity rule, statement preparation, the type lookups of each argument
     * and the text encoding of the result values.
     */
    protected AbstractJdbc3Connection connection;

    /**
     * Type of the name columns of the metadata result sets (VARCHAR).
     */
    protected static final Oid iVarcharOid = new Oid(1043);

    /**
     * Column types for the 'h' and 'i' codes of PROCEDURE_COLUMN_TYPES; the Field built for them
     * gets a width of 2 and 4.
     */
    private static final Oid int2Oid = new Oid(21);
    private static final Oid int4Oid = new Oid(23);

    /**
     * The getProcedureColumns columns; getFunctionColumns leaves out COLUMN_DEF, SQL_DATA_TYPE
     * and SQL_DATETIME_SUB (FUNCTION_COLUMNS holds the indexes it keeps). Types: v varchar,
     * h int2, i int4.
     */
    private static final String[] PROCEDURE_COLUMNS = {"PROCEDURE_CAT", "PROCEDURE_SCHEM",
            "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME",
            "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
            "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
            "IS_NULLABLE", "SPECIFIC_NAME"};
    /**
     * One code per PROCEDURE_COLUMNS entry, by index: the type of column k is charAt(k), so both
     * tables must keep the same length and order. For example, index 4 (COLUMN_TYPE) is 'h' and
     * index 17 (ORDINAL_POSITION) is 'i'.
     */
    private static final String PROCEDURE_COLUMN_TYPES = "vvvvhiviihhhvviiiivv";
    /**
     * Ascending indexes into PROCEDURE_COLUMNS that skip 13, 14 and 15, giving 17 result columns.
     * Their values are taken from the same 20-slot rows the procedure layout uses, so
     * addProcedureColumn needs no separate function layout.
     */
    private static final int[] FUNCTION_COLUMNS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            16, 17, 18, 19};

    public AbstractJdbc3DatabaseMetaData(AbstractJdbc3Connection conn)
    {
        this.connection = conn;
    }

    /**
     * @return the longest name the server keeps (the width of the name columns)
     */
    protected int getMaxNameLength() throws SQLException
    {
        // A fixed value, used as the width of every 'v' column in the built result sets.
        return 63;
    }

    /**
     * Doubles single quotes, for a pattern written into a string literal.
     */
    protected String escapeQuotes(String s)
    {
        // Example: O'Brien becomes O''Brien; every other character, backslashes included, is left
        // as it is.
        return s.replace("'", "''");
    }

    /**
     * The catalog argument is dropped, and rows come in the full 20-column procedure layout with
     * procedureColumn* constants.
     */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        // Procedures and functions alike, on every server version.
        return getProcedureColumns(schemaPattern, procedureNamePattern, columnNamePattern, false, "");
    }

    /**
     * Servers from 5.1 tell functions from procedures (sys_proc.protype): getFunctionColumns
     * (forFunctions) reads only functions, getProcedureColumns both.
     */
    protected ResultSet getProcedureColumnsSV5(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern, boolean forFunctions)
            throws SQLException
    {
        // The filter is spliced straight into the SQL ahead of ORDER BY, so it must start with
        // AND; the empty string adds nothing.
        return getProcedureColumns(schemaPattern, procedureNamePattern, columnNamePattern,
                forFunctions, forFunctions ? " AND p.protype = 'f'" : "");
    }

    protected ResultSet getProcedureColumnsSV4(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern, boolean forFunctions)
            throws SQLException
    {
        // Passes no type filter in either mode, so with forFunctions set every routine is still
        // listed, only in the function layout and with function constants.
        return getProcedureColumns(schemaPattern, procedureNamePattern, columnNamePattern,
                forFunctions, "");
    }

    /**
     * One row per argument of each matching routine, in argument order, preceded by a return
     * value row when the routine returns something and has no OUT, INOUT or TABLE argument.
     * Patterns are LIKE patterns with '\' as the escape; the catalog is ignored. Rows are in the
     * getFunctionColumns layout and constants when forFunctions is set, else in the
     * getProcedureColumns one. Unknown precision, length, scale and radix are NULL.
     */
    private ResultSet getProcedureColumns(String schemaPattern, String procedureNamePattern,
            String columnNamePattern, boolean forFunctions, String typeFilter)
            throws SQLException
    {
        // Without case sensitivity, all three patterns are upper-cased before use, so my% searches
        // for MY%. The column pattern is folded before its regex is built, and folding leaves %, _
        // and the backslash unchanged.
        if (!connection.getCaseSensitive())
        {
            schemaPattern = schemaPattern == null ? null : schemaPattern.toUpperCase();
            procedureNamePattern = procedureNamePattern == null ? null
                    : procedureNamePattern.toUpperCase();
            columnNamePattern = columnNamePattern == null ? null
                    : columnNamePattern.toUpperCase();
        }
        // The column filter runs in Java, because the column rows are only made per argument after
        // the query; null lets every column name pass.
        Pattern columnName = columnNamePattern == null ? null
                : Pattern.compile(likeToRegex(columnNamePattern));
        String sql = "SELECT n.nspname, p.proname, p.oid, p.prorettype, p.proargtypes,"
                + " p.proallargtypes, p.proargmodes, p.proargnames"
                + " FROM sys_catalog.sys_namespace n, sys_catalog.sys_proc p"
                + " WHERE p.pronamespace = n.oid";
        // An empty schema pattern is treated like null and adds no condition, while the procedure
        // name pattern is applied whenever it is not null.
        if (schemaPattern != null && !"".equals(schemaPattern))
            sql += " AND n.nspname LIKE ?";
        if (procedureNamePattern != null)
            sql += " AND p.proname LIKE ?";
        // The ORDER BY keeps each schema's routines together and orders overloads of one name by
        // oid, which fixes the row order of the whole result.
        sql += typeFilter + " ORDER BY n.nspname, p.proname, p.oid";

        PreparedStatement stmt = connection.prepareStatement(sql);
        int index = 0;
        // Bind order must follow the clause order above, schema first and then name. index counts
        // only the clauses actually added, so with a null schema the name is bound as parameter 1.
        if (schemaPattern != null && !"".equals(schemaPattern))
            stmt.setString(++index, schemaPattern);
        if (procedureNamePattern != null)
            stmt.setString(++index, procedureNamePattern);
        // All routines are read before the type lookups below, which run their own queries.
        Vector procs = new Vector();
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
            // The SELECT columns by index: 0 schema, 1 name, 2 oid, 3 return type oid, 4
            // space-separated input type oids, 5 all argument type oids, 6 argument modes, 7
            // argument names. All are read as text.
            String[] proc = new String[8];
            for (int i = 0; i < proc.length; i++)
                proc[i] = rs.getString(i + 1);
            procs.addElement(proc);
        }
        rs.close();

        Vector rows = new Vector();
        for (int p = 0; p < procs.size(); p++)
        {
            String[] proc = (String[]) procs.elementAt(p);
            // When the all-arguments array is present, it also covers output and table arguments.
            // Otherwise the input list is split on spaces, and a blank list yields no arguments
            // rather than one empty entry.
            String[] types = proc[5] != null ? AbstractJdbc2Statement.arrayElements(proc[5])
                    : proc[4].trim().length() == 0 ? new String[0] : proc[4].trim().split(" ");
            String[] modes = AbstractJdbc2Statement.arrayElements(proc[6]);
            String[] names = AbstractJdbc2Statement.arrayElements(proc[7]);
            boolean outArgs = false;
            // Any mode other than i or v counts as returning through arguments; for example, modes
            // {i, o} set outArgs and suppress the return value row.
            for (int i = 0; i < modes.length; i++)
                outArgs |= !modes[i].equals("i") && !modes[i].equals("v");
            // A return type oid of 2278 also gets no return row. The return row comes first, with
            // position 0 and the name returnValue, which the column pattern must match like any
            // argument name.
            if (!outArgs && !proc[3].equals("2278"))
            {
                addProcedureColumn(rows, proc, "returnValue", forFunctions
                        ? DatabaseMetaData.functionReturn
                        : DatabaseMetaData.procedureColumnReturn, proc[3], 0,
                        columnName);
            }
            for (int i = 0; i < types.length; i++)
            {
                // Arguments beyond the end of the modes array, as when it is empty, are taken as
                // input.
                String mode = i < modes.length ? modes[i] : "i";
                // i, v and any unlisted mode stay procedureColumnIn in both layouts, and b always
                // uses procedureColumnInOut. Only o and t pick between the function and procedure
                // constants.
                int columnType = DatabaseMetaData.procedureColumnIn;
                if (mode.equals("o"))
                    columnType = forFunctions ? DatabaseMetaData.functionColumnOut
                            : DatabaseMetaData.procedureColumnOut;
                else if (mode.equals("b"))
                    columnType = DatabaseMetaData.procedureColumnInOut;
                else if (mode.equals("t"))
                    columnType = forFunctions ? DatabaseMetaData.functionColumnResult
                            : DatabaseMetaData.procedureColumnResult;
                // Missing or empty names become $ plus the 1-based position, so an unnamed third
                // argument is $3. Positions count every argument, output ones included.
                String name = i >= names.length || names[i].length() == 0 ? "$" + (i + 1) : names[i];
                addProcedureColumn(rows, proc, name, columnType, types[i], i + 1,
                        columnName);
            }
        }

        // columns maps each result column to its slot in the 20-entry rows: FUNCTION_COLUMNS for
        // functions, otherwise the identity 0..19.
        int[] columns = FUNCTION_COLUMNS;
        if (!forFunctions)
        {
            columns = new int[PROCEDURE_COLUMNS.length];
            for (int i = 0; i < columns.length; i++)
                columns[i] = i;
        }
        Field[] fields = new Field[columns.length];
        Vector tuples = new Vector();
        for (int i = 0; i < columns.length; i++)
        {
            // Each Field takes the name and type code of its source slot: 'v' becomes a VARCHAR of
            // getMaxNameLength width, 'h' the 2-byte integer type, and any other code the 4-byte
            // one.
            char type = PROCEDURE_COLUMN_TYPES.charAt(columns[i]);
            fields[i] = new Field(connection, PROCEDURE_COLUMNS[columns[i]], type == 'v'
                    ? iVarcharOid : type == 'h' ? int2Oid : int4Oid, type == 'v'
                    ? getMaxNameLength() : type == 'h' ? 2 : 4);
        }
        for (int r = 0; r < rows.size(); r++)
        {
            String[] row = (String[]) rows.elementAt(r);
            byte[][] tuple = new byte[columns.length][];
            for (int i = 0; i < columns.length; i++)
            {
                // Slots never set by addProcedureColumn, such as PROCEDURE_CAT, PRECISION, LENGTH,
                // SCALE, RADIX and REMARKS, stay null and read as SQL NULL. The other slots are
                // stored as text bytes in the connection encoding.
                if (row[columns[i]] != null)
                    tuple[i] = connection.getEncoding().encode(row[columns[i]]);
            }
            tuples.addElement(tuple);
        }
        // The result set is made by the statement that ran the catalog query, so
        // connection.prepareStatement must return a BaseStatement. When nothing matched, the
        // result has no rows but its columns are still described.
        BaseResultSet result = ((BaseStatement) stmt).createResultSet(fields, tuples, "SELECT",
                0, 0, false);
        // The statement is not closed here; it is attached to the result set as its temporary
        // statement.
        result.setTemporaryStatement(stmt);
        return result;
    }

    /**
     * Adds a row in the getProcedureColumns layout unless the column name does not match.
     */
    private void addProcedureColumn(Vector rows, String[] proc, String name, int columnType,
            String typeOid, int position, Pattern columnName) throws SQLException
    {
        // matches() requires the whole name to fit the pattern, as LIKE does; for example, the
        // pattern ID_ accepts IDX but not IDXX.
        if (columnName != null && !columnName.matcher(name).matches())
            return;
        // typeOid is the text form of an oid. getSQLType turns it into the java.sql.Types code for
        // DATA_TYPE, and getPGType gives the TYPE_NAME text.
        Oid oid = new Oid(typeOid);
        String[] row = new String[PROCEDURE_COLUMNS.length];
        row[1] = proc[0];
        row[2] = proc[1];
        row[3] = name;
        // Slot numbers are indexes into PROCEDURE_COLUMNS; for example, 4 is COLUMN_TYPE and 17 is
        // ORDINAL_POSITION.
        row[4] = Integer.toString(columnType);
        row[5] = Integer.toString(connection.getSQLType(oid));
        row[6] = connection.getPGType(oid);
        row[11] = Integer.toString(DatabaseMetaData.procedureNullableUnknown);
        row[17] = Integer.toString(position);
        // IS_NULLABLE is an empty string, in line with the unknown NULLABLE value set above.
        row[18] = "";
        // SPECIFIC_NAME joins name and oid, so routine ADD with oid 16400 gives ADD_16400, which
        // tells overloads of one name apart.
        row[19] = proc[1] + "_" + proc[2];
        rows.addElement(row);
    }

    /**
     * Turns a LIKE pattern (% any text, _ one character, \ escapes the next one) into a regex.
     */
    private static String likeToRegex(String pattern)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            // A backslash makes the next character literal, while a trailing backslash has nothing
            // to escape and is matched literally itself. Every literal is quoted, so characters
            // such as $ or . in a name match themselves, and the pattern $1 finds the generated
            // name $1. Example: A\_B% becomes quoted A, quoted _, quoted B, then .*, which matches
            // A_BC but not AXBC.
            if (c == '\\' && i + 1 < pattern.length())
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    public boolean allProceduresAreCallable() throws SQLException
    {
        // Driver.notImplemented returns the exception that each such method throws, so callers get
        // an error instead of a default answer.
        throw Driver.notImplemented();
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean deletesAreDetected(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getCatalogSeparator() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getCatalogTerm() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getCatalogs() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    /**
     * Unlike the procedure lookups, this does not hand out the owning connection; it stays in the
     * protected field.
     */
    public Connection getConnection() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getDatabaseMajorVersion() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getDatabaseProductName() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getDatabaseProductVersion() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        throw Driver.notImplemented();
    }

    /**
     * The driver version numbers are read from the connection's driver and, unlike the methods
     * around them, are answered and declare no SQLException.
     */
    public int getDriverMajorVersion()
    {
        return connection.getDriver().getMajorVersion();
    }

    public int getDriverMinorVersion()
    {
        return connection.getDriver().getMinorVersion();
    }

    public String getDriverName() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getDriverVersion() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getExtraNameCharacters() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    /**
     * The JDBC version numbers are not answered, even though the driver ones are.
     */
    public int getJDBCMajorVersion() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxBinaryLiteralLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxConnections() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxIndexLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxRowSize() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxStatementLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxStatements() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxTableNameLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getMaxUserNameLength() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getNumericFunctions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getProcedureTerm() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException
    {
        // The routine list itself is not served; only routine columns are, through
        // getProcedureColumns.
        throw Driver.notImplemented();
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getResultSetHoldability() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getSQLKeywords() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public int getSQLStateType() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getSchemaTerm() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getSchemas() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getSearchStringEscape() throws SQLException
    {
        // getProcedureColumns treats the backslash as the escape in its patterns, but no escape
        // string is reported here.
        throw Driver.notImplemented();
    }

    public String getStringFunctions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getSystemFunctions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getTableTypes() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getTimeDateFunctions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getTypeInfo() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getURL() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public String getUserName() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table)
            throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean insertsAreDetected(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean isReadOnly() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean locatorsUpdateCopy() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean nullsAreSortedHigh() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean nullsAreSortedLow() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsConvert() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsGroupBy() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        // Not reported, although the procedure column patterns are matched with LIKE and a
        // backslash escape.
        throw Driver.notImplemented();
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsMultipleResultSets() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsNamedParameters() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsResultSetType(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSavepoints() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        // Stored procedure support is not reported either way, even though procedure columns can
        // be listed.
        throw Driver.notImplemented();
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsTransactions() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsUnion() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean supportsUnionAll() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean updatesAreDetected(int type) throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        throw Driver.notImplemented();
    }

    public boolean usesLocalFiles() throws SQLException
    {
        throw Driver.notImplemented();
    }
}
