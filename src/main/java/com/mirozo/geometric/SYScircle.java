/*
 * Holds a circle as a center and a radius, converted to and from text.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A circle, text form &lt;(x,y),r&gt;.
 */
public class SYScircle extends KBobject
{
    public SYSpoint center;
    public double radius;

    public SYScircle()
    {
        setType("circle");
    }

    public void setValue(String s) throws SQLException
    {
        // Brackets and commas are only separators, so <(1,2),3> yields 1, 2 and 3; any count but
        // three throws.
        double[] n = SYSpoint.parse(s, 3, "circle");
        center = new SYSpoint(n[0], n[1]);
        radius = n[2];
    }

    public String getValue()
    {
        return "<" + center.getValue() + "," + SYSpoint.format(radius) + ">";
    }
}
