/*
 * Keeps a polygon as its vertices, converted through the SYSpoint helpers.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A polygon, text form ((x1,y1),...).
 */
public class SYSpolygon extends KBobject
{
    public SYSpoint[] points;

    public SYSpolygon()
    {
        setType("polygon");
    }

    public void setValue(String s) throws SQLException
    {
        // Any even count of two or more numbers is accepted, paired as x,y.
        points = SYSpoint.points(SYSpoint.parse(s, -1, "polygon"));
    }

    public String getValue()
    {
        return "(" + SYSpoint.print(points) + ")";
    }
}
