package com.mirozo.ds;

import com.mirozo.ds.common.BaseDataSource;

import javax.sql.DataSource;

/**
 * A DataSource that opens a new physical connection for every getConnection call.
 */
public abstract class KBSimpleDataSource extends BaseDataSource implements DataSource
{
    public String getDescription()
    {
        return "Non-Pooling DataSource";
    }
}
