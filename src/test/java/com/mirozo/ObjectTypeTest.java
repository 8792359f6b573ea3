/*
 * Checks how server values become driver objects: geometric columns read as the SYS geometric
 * classes, text turned into objects by type name through the connection's getObject, user types
 * mapped by addDataType, and the errors from failed conversions. Each object must give its text
 * back through getValue, and a caller-made object must bind as a parameter and read back equal.
 * Binary parameter binding and the precision and scale taken from type modifiers are checked on
 * the same kind of connection. Driver.isDebug and Driver.logStream are static, so the logging test
 * resets them when it ends.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import com.mirozo.geometric.*;
import com.mirozo.jdbc2.AbstractJdbc2Connection;
import com.mirozo.util.KBobject;
import com.mirozo.util.SYSmoney;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import org.junit.jupiter.api.Test;

/** Custom object types and the util rules that show through the driver. */
public class ObjectTypeTest
{
    /** A user type registered with addDataType. */
    public static class Inet extends KBobject
    {
    }

    @Test
    public void geometricColumnsGiveObjects() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            st.execute("drop table if exists util_geo");
            st.execute("create table util_geo (b box, ci circle, l line, s lseg, p path, pt point, pg polygon)");
            st.execute("insert into util_geo values ('(3,4),(1,2)', '<(1,2),3>', '{1,-1,0}', '[(1,2),(3,4.5)]',"
                    + " '[(1,2),(3,4)]', '(-1.5,2)', '((0,0),(1,1),(1,0))')");
            ResultSet rs = st.executeQuery("select * from util_geo");
            assertTrue(rs.next());
            // The box is given as (3,4),(1,2): point[0] is the first corner, so its x is 3, and
            // point[1].y is 2.
            SYSbox b = (SYSbox) rs.getObject(1);
            assertEquals(3, b.point[0].x);
            assertEquals(2, b.point[1].y);
            SYScircle ci = (SYScircle) rs.getObject(2);
            assertEquals(2, ci.center.y);
            assertEquals(3, ci.radius);
            // A line is written {A,B,C}, so {1,-1,0} gives b = -1.
            SYSline l = (SYSline) rs.getObject(3);
            assertEquals(-1, l.b);
            SYSlseg s = (SYSlseg) rs.getObject(4);
            assertEquals(4.5, s.point[1].y);
            // Square brackets mark an open path; the parenthesised path in the next test is
            // closed.
            SYSpath p = (SYSpath) rs.getObject(5);
            assertTrue(p.open);
            assertEquals(3, p.points[1].x);
            SYSpoint pt = (SYSpoint) rs.getObject(6);
            assertEquals(-1.5, pt.x);
            SYSpolygon pg = (SYSpolygon) rs.getObject(7);
            assertEquals(3, pg.points.length);
            String[] text = {"(3,4),(1,2)", "<(1,2),3>", "{1,-1,0}", "[(1,2),(3,4.5)]", "[(1,2),(3,4)]", "(-1.5,2)",
                    "((0,0),(1,1),(1,0))"};
            // getValue must rebuild each column's text exactly as it was inserted.
            for (int i = 0; i < text.length; i++)
                assertEquals(text[i], ((KBobject) rs.getObject(i + 1)).getValue());
            st.execute("drop table util_geo");
        }
    }

    @Test
    public void moneyAndClosedPathByTypeName() throws Exception
    {
        try (Connection c = TestSupport.connect())
        {
            // type names from the server are upper case: the lookup ignores case
            SYSmoney m = (SYSmoney) ((AbstractJdbc2Connection) c).getObject("MONEY", "-$1,234.50");
            // The money text -$1,234.50 parses to -1234.5, while getValue keeps the original
            // format.
            assertEquals(-1234.5, m.val);
            assertEquals("-$1,234.50", m.getValue());
            SYSpath p = (SYSpath) ((AbstractJdbc2Connection) c).getObject("path", "((1,2),(3,4))");
            assertFalse(p.open);
            assertEquals("((1,2),(3,4))", p.getValue());
        }
    }

    @Test
    public void addDataTypeRegistersMore() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            ((KBConnection) c).addDataType("inet", Inet.class.getName());
            // With inet mapped to Inet, getObject builds an Inet from the column, and its getValue
            // is the column's text.
            ResultSet rs = st.executeQuery("select '10.0.0.1'::inet");
            assertTrue(rs.next());
            Inet v = (Inet) rs.getObject(1);
            assertEquals("10.0.0.1", v.getValue());
        }
    }

    /** KSQLException: table text formatted with the arguments, the cause kept and its text appended. */
    @Test
    public void objectErrorsCarryArgumentsAndCause() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            ((KBConnection) c).addDataType("inet", "com.mirozo.NoSuchType");
            // The mapped class does not exist, so getObject fails with a ClassNotFoundException as
            // cause; the message names the type in upper case and the class name.
            ResultSet rs = st.executeQuery("select '10.0.0.1'::inet");
            assertTrue(rs.next());
            SQLException e = assertThrows(SQLException.class, () -> rs.getObject(1));
            assertTrue(e.getMessage().startsWith("Failed to create object for INET. ("), e.getMessage());
            assertTrue(e.getMessage().contains("com.mirozo.NoSuchType"), e.getMessage());
            assertInstanceOf(ClassNotFoundException.class, e.getCause());
            // A point has two coordinates, so (1,2,3) cannot be converted.
            e = assertThrows(SQLException.class, () -> ((AbstractJdbc2Connection) c).getObject("point", "(1,2,3)"));
            assertEquals("Cannot convert (1,2,3) to the type point.", e.getMessage());
        }
    }

    /** An object the caller made carries its type, which the log prints with the bound value. */
    @Test
    public void callerMadeObjectIsBound() throws Exception
    {
        Path log = Files.createTempFile("obj", ".log");
        try (Connection c = TestSupport.connect("LogFile=" + log))
        {
            // The caller makes and fills the point, so it carries the point type without coming
            // from a column.
            SYSpoint p = new SYSpoint();
            p.setValue("(1,2)");
            PreparedStatement ps = c.prepareStatement("select ?::point");
            ps.setObject(1, p);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // The value read back must equal the bound object, comparing a driver-made SYSpoint
            // with the caller's.
            assertEquals(p, rs.getObject(1));
        }
        finally
        {
            // Driver.isDebug and logStream are static and so shared by every later connection;
            // they are reset before the log file is deleted.
            Driver.isDebug = false;
            Driver.logStream = null;
            Files.deleteIfExists(log);
        }
    }

    /** Bound values of the binary types are sent in binary; numeric text is converted, other text refused. */
    @Test
    public void binaryParameters() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            st.execute("drop table if exists util_bin");
            st.execute("create table util_bin (a int2, b int4, d int8, e float4, f float8, g bytea)");
            PreparedStatement ps = c.prepareStatement("insert into util_bin values (?,?,?,?,?,?)");
            ps.setShort(1, (short) -2);
            // setString on an int4 column is converted from text: 70000 goes in as a number, while
            // x1 below is refused.
            ps.setString(2, "70000");
            ps.setLong(3, -5000000000L);
            ps.setFloat(4, 1.5f);
            ps.setDouble(5, -0.25);
            // Bytes 0, -1 and 65 read back through encode as hex 00ff41.
            ps.setBytes(6, new byte[]{0, -1, 65});
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = st.executeQuery("select a, b, d, e, f, encode(g, 'hex') from util_bin");
            assertTrue(rs.next());
            assertEquals("-2 70000 -5000000000 1.5 -0.25 00ff41",
                    rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " "
                            + rs.getString(5) + " " + rs.getString(6));
            // The prepared insert is reused with only parameter 2 changed; x1 is not numeric text,
            // so the update fails.
            ps.setString(2, "x1");
            assertThrows(SQLException.class, ps::executeUpdate);
            st.execute("drop table util_bin");
        }
    }

    /** Precision and scale come from the type modifier. */
    @Test
    public void precisionAndScaleFromModifier() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            ResultSetMetaData md = st.executeQuery("select 1.5::numeric(10,2), 'a'::varchar(12), 2::numeric").getMetaData();
            assertEquals(10, md.getPrecision(1));
            assertEquals(2, md.getScale(1));
            assertEquals(12, md.getPrecision(2));
            // numeric without a modifier reports precision 38; numeric(10,2) gives 10 and 2,
            // varchar(12) gives 12.
            assertEquals(38, md.getPrecision(3));
        }
    }
}
