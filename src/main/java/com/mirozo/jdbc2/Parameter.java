/*
 * Mutable holder for one parameter's value, type codes, precision, scale and position, with every
 * field public and defaulted.
 */
package com.mirozo.jdbc2;

public class Parameter
{
    /**
     * Starts as a fresh non-null Object, not null.
     */
    public Object parValue = new Object();
    public int parIOType = 0;
    public int parSQLType = 0;
    public int parKDBType = 0;
    public String parSYSTypeName = "";
    public int parPrecision = 0;
    public int parScale = 0;
    public int nullable = 0;
    public int parpos = 0;
    public String colName;
    public boolean isQuestionMark = true;
    public boolean isregist;

    public Parameter()
    {
        this.colName = "";
        this.isregist = false;
    }
}
