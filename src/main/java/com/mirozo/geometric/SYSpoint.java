package com.mirozo.geometric;

import com.mirozo.util.KBobject;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * A point, text form (x,y). Also holds the number parsing and printing that the other geometric
 * types share.
 */
public class SYSpoint extends KBobject
{
    public double x;
    public double y;

    public SYSpoint()
    {
        setType("point");
    }

    SYSpoint(double x, double y)
    {
        this();
        this.x = x;
        this.y = y;
    }

    public void setValue(String s) throws SQLException
    {
        double[] n = parse(s, 2, "point");
        x = n[0];
        y = n[1];
    }

    public String getValue()
    {
        return "(" + format(x) + "," + format(y) + ")";
    }

    /**
     * The numbers in a geometric text form, whatever brackets and commas stand between them.
     *
     * @param count how many numbers the type has, or -1 for any even number of at least 2
     */
    static double[] parse(String s, int count, String type) throws SQLException
    {
        StringTokenizer t = new StringTokenizer(s, "()[]<>{}, ");
        int found = t.countTokens();
        if (count == -1 ? found < 2 || found % 2 != 0 : found != count)
            throw new KSQLException("kingbase.geo.conversion", new Object[]{s, type});
        double[] n = new double[found];
        try
        {
            for (int i = 0; i < found; i++)
                n[i] = Double.parseDouble(t.nextToken());
        }
        catch (NumberFormatException e)
        {
            throw new KSQLException("kingbase.geo.conversion", new Object[]{s, type});
        }
        return n;
    }

    /**
     * The points made of the numbers taken in pairs.
     */
    static SYSpoint[] points(double[] n)
    {
        SYSpoint[] p = new SYSpoint[n.length / 2];
        for (int i = 0; i < p.length; i++)
            p[i] = new SYSpoint(n[2 * i], n[2 * i + 1]);
        return p;
    }

    /**
     * The points as (x,y),(x,y),...
     */
    static String print(SYSpoint[] p)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(p[i].getValue());
        }
        return sb.toString();
    }

    /**
     * A number as the server prints it: integral values without a fraction.
     */
    static String format(double d)
    {
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return Double.toString(d);
    }
}
