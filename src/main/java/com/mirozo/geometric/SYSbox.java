/*
 * Keeps a box as two corner points, converted through the SYSpoint text helpers.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A box, text form (x1,y1),(x2,y2): two opposite corners.
 */
public class SYSbox extends KBobject
{
    public SYSpoint[] point;

    public SYSbox()
    {
        setType("box");
    }

    public void setValue(String s) throws SQLException
    {
        // Any count but four numbers throws; (1,2),(3,4) gives the points (1,2) and (3,4).
        point = SYSpoint.points(SYSpoint.parse(s, 4, "box"));
    }

    public String getValue()
    {
        return SYSpoint.print(point);
    }
}
