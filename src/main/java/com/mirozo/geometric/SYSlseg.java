/*
 * Keeps a line segment as its two end points, converted through the SYSpoint text helpers.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A line segment, text form [(x1,y1),(x2,y2)].
 */
public class SYSlseg extends KBobject
{
    public SYSpoint[] point;

    public SYSlseg()
    {
        setType("lseg");
    }

    public void setValue(String s) throws SQLException
    {
        // Four numbers are required; the square brackets are just separators.
        point = SYSpoint.points(SYSpoint.parse(s, 4, "lseg"));
    }

    public String getValue()
    {
        return "[" + SYSpoint.print(point) + "]";
    }
}
