/*
 * Holds the three coefficients of a line, read from and written back to text.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * An infinite line ax + by + c = 0, text form {a,b,c}.
 */
public class SYSline extends KBobject
{
    public double a;
    public double b;
    public double c;

    public SYSline()
    {
        setType("line");
    }

    public void setValue(String s) throws SQLException
    {
        double[] n = SYSpoint.parse(s, 3, "line");
        a = n[0];
        b = n[1];
        c = n[2];
    }

    public String getValue()
    {
        // SYSpoint.format drops the fraction of integral values, so a=1.0, b=-2, c=0.5 prints
        // {1,-2,0.5}.
        return "{" + SYSpoint.format(a) + "," + SYSpoint.format(b) + "," + SYSpoint.format(c) + "}";
    }
}
