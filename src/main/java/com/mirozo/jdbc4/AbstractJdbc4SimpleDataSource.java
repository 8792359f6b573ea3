/*
 * Gives the non-pooling KBSimpleDataSource a JDBC4 description string and the JDBC4 wrapper
 * methods isWrapperFor and unwrap.
 */
package com.mirozo.jdbc4;

import com.mirozo.ds.KBSimpleDataSource;
import com.mirozo.util.KSQLException;

import java.sql.SQLException;

public abstract class AbstractJdbc4SimpleDataSource extends KBSimpleDataSource {
    public String getDescription() {
        // The description text ends with a trailing space.
        return "JDBC4 Non-Pooling DataSource ";
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new KSQLException("kingbase.unimplemented");
    }
}
