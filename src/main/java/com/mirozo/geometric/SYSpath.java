/*
 * Keeps a path as a list of points plus whether it is open, converted through SYSpoint.
 */
package com.mirozo.geometric;

import com.mirozo.util.KBobject;

import java.sql.SQLException;

/**
 * A path, text form [(x1,y1),...] when open and ((x1,y1),...) when closed.
 */
public class SYSpath extends KBobject
{
    public SYSpoint[] points;
    public boolean open;

    public SYSpath()
    {
        setType("path");
    }

    public void setValue(String s) throws SQLException
    {
        points = SYSpoint.points(SYSpoint.parse(s, -1, "path"));
        // Only the first non-blank character decides: [ means open, anything else means closed.
        open = s.trim().startsWith("[");
    }

    public String getValue()
    {
        return (open ? "[" : "(") + SYSpoint.print(points) + (open ? "]" : ")");
    }
}
