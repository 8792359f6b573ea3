/*
 * Runs CallableStatement and ParameterMetaData checks against a live server. Each test opens a
 * connection through TestSupport, installs the routines with routines(), and then drives them
 * through the JDBC call escape. The checks cover OUT and INOUT values by index and by name, and
 * the errors for parameters that are registered or read wrongly. They also cover a function's
 * return slot, a returned ref cursor read as a ResultSet, and the metadata of a plain insert and
 * of a procedure. Out-of-range indexes are matched against the exact BAD_INDEX text.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Callable statements (OUT values, names, ref cursors) and parameter metadata. */
public class CallableTest
{
    /**
     * This is the same text as kingbase.par.colIndex in the KSQLException table, so editing that
     * text makes these assertions fail.
     */
    private static final String BAD_INDEX = "The parameter index is out of range.";

    private static void routines(Connection c) throws SQLException
    {
        try (Statement s = c.createStatement())
        {
            // Using create or replace lets the tests rerun on the same database. call_p sets b to
            // a + b, and sets c to 'pos' only when a > 0, otherwise to NULL: a=2 and b=3 give b=5
            // and c='pos'.
            s.execute("create or replace procedure call_p(a int, inout b int, out c text) language plpgsql"
                    + " as $$ begin b := a + b; c := case when a > 0 then 'pos' end; end $$");
            s.execute("create or replace function call_f(x numeric) returns numeric language sql"
                    + " as 'select x * 2'");
            // A plpgsql cursor lives only until its transaction ends, so the caller must keep
            // autocommit off while it reads the cursor.
            s.execute("create or replace function call_rc(n int) returns refcursor language plpgsql as $$"
                    + " declare r refcursor; begin open r for select generate_series(1, n); return r; end $$");
        }
    }

    /** IN, INOUT and OUT arguments of a procedure, on the Bind path, the literal path and protocol 3.0. */
    @ParameterizedTest
    @ValueSource(strings = {"", "UseServerPrepare=false", "Protocol=3.0"})
    public void procedureOutValues(String options) throws Exception
    {
        try (Connection c = options.isEmpty() ? TestSupport.connect() : TestSupport.connect(options))
        {
            routines(c);
            CallableStatement cs = c.prepareCall("{call call_p(?, ?, ?)}");
            cs.setInt(1, 2);
            cs.setInt(2, 3);
            // Parameter 2 is INOUT: it takes an input value and must also be registered before it
            // can be read back.
            cs.registerOutParameter(2, Types.INTEGER);
            cs.registerOutParameter("c", Types.VARCHAR);   // OUT: no value needs to be set
            cs.execute();
            assertEquals(5, cs.getInt(2));
            // The name matches regardless of case, and an INTEGER OUT value can also be read as a
            // long.
            assertEquals(5L, cs.getLong("B"));
            assertEquals("pos", cs.getString(3));
            assertFalse(cs.wasNull());
            assertEquals("pos", cs.getString("c"));

            // Only parameter 1 changes here. b still binds its input 3, not the output 5, so b =
            // -1 + 3 = 2 and c is NULL.
            cs.setInt(1, -1);
            cs.execute();
            assertNull(cs.getString(3));
            assertTrue(cs.wasNull());
            assertEquals(2, cs.getInt("b"));
            assertFalse(cs.wasNull());
        }
    }

    @Test
    public void outParameterRules() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            routines(c);
            CallableStatement cs = c.prepareCall("{call call_p(?, ?, ?)}");
            assertThrows(SQLException.class, () -> cs.registerOutParameter(1, Types.INTEGER));   // IN
            cs.setInt(1, 1);
            cs.setInt(2, 1);
            // Parameter 3 gets a NULL input instead of a registration, so reading it later must
            // fail.
            cs.setNull(3, Types.VARCHAR);
            cs.registerOutParameter(2, Types.INTEGER);
            assertThrows(SQLException.class, () -> cs.getInt(2));            // not executed yet
            assertEquals(BAD_INDEX, assertThrows(SQLException.class,
                    () -> cs.registerOutParameter(4, Types.INTEGER)).getMessage());
            cs.execute();
            assertEquals(2, cs.getInt(2));
            assertThrows(SQLException.class, () -> cs.getInt(1));            // not registered
            assertThrows(SQLException.class, () -> cs.getString(3));         // OUT, but not registered
            assertThrows(SQLException.class, () -> cs.getInt("nosuch"));
            // Index 0 gets the same text as an index past the end.
            assertEquals(BAD_INDEX, assertThrows(SQLException.class, () -> cs.getInt(0)).getMessage());
            CallableStatement plain = c.prepareCall("select ?::int4");        // no call escape
            // Registration needs the call escape, so a plain query with a placeholder refuses it.
            assertThrows(SQLException.class, () -> plain.registerOutParameter(1, Types.INTEGER));
        }
    }

    /** The return value takes index 1; the arguments' types stay with their own indexes. */
    @Test
    public void functionReturnValue() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            routines(c);
            // The return slot takes index 1, so the argument x binds at index 2.
            CallableStatement f = c.prepareCall("{? = call call_f(?)}");
            f.registerOutParameter(1, Types.NUMERIC);
            f.setBigDecimal(2, new BigDecimal("1.25"));
            f.execute();
            // BigDecimal.equals compares scale as well, so this also checks that 1.25 * 2 comes
            // back as 2.50 with scale 2.
            assertEquals(new BigDecimal("2.50"), f.getBigDecimal(1));
            assertEquals(2.5, f.getDouble(1));
            assertThrows(SQLException.class, () -> f.getInt(2));
            f.clearParameters();
            // After clearParameters, index 2 has no value, so execute must fail with a message
            // naming parameter 2.
            assertTrue(assertThrows(SQLException.class, f::execute).getMessage().contains("parameter 2"));

            ParameterMetaData md = f.getParameterMetaData();
            assertEquals(2, md.getParameterCount());
            // The return slot reports as OUT and the argument as IN.
            assertEquals(ParameterMetaData.parameterModeOut, md.getParameterMode(1));
            assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(2));
            assertEquals(Types.NUMERIC, md.getParameterType(2));
            assertEquals("java.math.BigDecimal", md.getParameterClassName(2));
        }
    }

    @Test
    public void refCursorAsResultSet() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            routines(c);
            // Autocommit is off so the cursor that call_rc returns stays open until the commit.
            c.setAutoCommit(false);
            CallableStatement cs = c.prepareCall("{? = call call_rc(?)}");
            // Registering Types.OTHER for the refcursor result makes getObject hand back a
            // ResultSet over the cursor's rows.
            cs.registerOutParameter(1, Types.OTHER);
            cs.setInt(2, 3);
            cs.execute();
            ResultSet rs = (ResultSet) cs.getObject(1);
            for (int i = 1; i <= 3; i++)
            {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
            }
            // With n = 3 the cursor yields exactly the rows 1, 2 and 3.
            assertFalse(rs.next());
            c.commit();
        }
    }

    @Test
    public void parameterMetaData() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            routines(c);
            try (Statement s = c.createStatement())
            {
                // The table is dropped first so the create works on a rerun.
                s.execute("drop table if exists call_t");
                s.execute("create table call_t (i int4 not null, v varchar(10), n numeric(8,3))");
            }
            PreparedStatement ps = c.prepareStatement("insert into call_t values (?, ?, ?)");
            for (int round = 0; round < 2; round++)   // a repeated call gives the same answers
            {
                ParameterMetaData md = ps.getParameterMetaData();
                assertEquals(3, md.getParameterCount());
                assertEquals(Types.INTEGER, md.getParameterType(1));
                assertEquals("INTEGER", md.getParameterTypeName(1));
                // INTEGER reports precision 10 and scale 0, the same values
                // KBTypeInfo.getTypeMetaData gives for Types.INTEGER.
                assertEquals(10, md.getPrecision(1));
                assertEquals(0, md.getScale(1));
                assertTrue(md.isSigned(1));
                // The column is NOT NULL, yet the parameter reports its nullability as unknown.
                assertEquals(ParameterMetaData.parameterNullableUnknown, md.isNullable(1));
                assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
                assertEquals("java.lang.Integer", md.getParameterClassName(1));
                assertEquals(Types.VARCHAR, md.getParameterType(2));
                assertEquals("java.lang.String", md.getParameterClassName(2));
                assertFalse(md.isSigned(2));
                assertEquals(Types.NUMERIC, md.getParameterType(3));
                // Index 0 is below the first parameter and index 4 is one past the three
                // placeholders.
                for (int bad : new int[] {0, 4})
                {
                    assertEquals(BAD_INDEX, assertThrows(SQLException.class,
                            () -> md.getParameterType(bad)).getMessage());
                    assertEquals(BAD_INDEX, assertThrows(SQLException.class,
                            () -> md.getParameterClassName(bad)).getMessage());
                }
            }

            CallableStatement cs = c.prepareCall("{call call_p(?, ?, ?)}");
            for (int round = 0; round < 2; round++)
            {
                ParameterMetaData md = cs.getParameterMetaData();
                assertEquals(3, md.getParameterCount());
                assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
                // The modes follow call_p's signature: a is IN, b is INOUT and c is OUT.
                assertEquals(ParameterMetaData.parameterModeInOut, md.getParameterMode(2));
                assertEquals(ParameterMetaData.parameterModeOut, md.getParameterMode(3));
                assertEquals(Types.INTEGER, md.getParameterType(2));
                assertEquals("java.lang.String", md.getParameterClassName(3));
                // Index 4 is one past the three call arguments.
                assertEquals(BAD_INDEX, assertThrows(SQLException.class,
                        () -> md.getParameterMode(4)).getMessage());
            }
        }
    }
}
