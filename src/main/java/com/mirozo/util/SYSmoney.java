/*
 * Parses and prints the money text form through the KBobject hooks and keeps the amount as a
 * double in val. getValue rebuilds the text from val, so the incoming string itself is not kept.
 */
package com.mirozo.util;

import java.sql.SQLException;
import java.util.Locale;

/**
 * A money value, text form $1,234.50 or -$1,234.50 (a parenthesised amount also reads as
 * negative).
 */
public class SYSmoney extends KBobject
{
    public double val;

    public SYSmoney()
    {
        setType("money");
    }

    public void setValue(String s) throws SQLException
    {
        try
        {
            // Everything except digits and dots is stripped, so "($1,234.50)" parses as 1234.5 and
            // then becomes negative.
            val = Double.parseDouble(s.replaceAll("[^0-9.]", ""));
        }
        catch (NumberFormatException e)
        {
            throw new KSQLException("kingbase.geo.conversion", new Object[]{s, "money"});
        }
        if (s.indexOf('-') >= 0 || s.trim().startsWith("("))
            val = -val;
    }

    public String getValue()
    {
        return (val < 0 ? "-$" : "$") + String.format(Locale.US, "%,.2f", new Double(Math.abs(val)));
    }
}
