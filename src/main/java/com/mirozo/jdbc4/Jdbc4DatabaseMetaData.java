package com.mirozo.jdbc4;

import java.sql.DatabaseMetaData;

/**
 * The DatabaseMetaData a Jdbc4Connection returns from getMetaData.
 */
public class Jdbc4DatabaseMetaData extends AbstractJdbc4DatabaseMetaData implements DatabaseMetaData
{
    public Jdbc4DatabaseMetaData(AbstractJdbc4Connection conn)
    {
        super(conn);
    }
}
