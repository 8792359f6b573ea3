/*
 * JDBC 4 Clob for a large object identified by an Oid; its behavior comes from AbstractJdbc4Clob.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.util.Oid;

import java.sql.Clob;
import java.sql.SQLException;

public class Jdbc4Clob extends AbstractJdbc4Clob implements Clob {

	public Jdbc4Clob(KBConnection conn, Oid oid) throws SQLException {
		super(conn, oid);
	}
}
