/*
 * JDBC 4 Blob for a large object identified by an Oid; its behavior comes from AbstractJdbc4Blob.
 */
package com.mirozo.jdbc4;

import com.mirozo.KBConnection;
import com.mirozo.util.Oid;

import java.sql.Blob;
import java.sql.SQLException;

public class Jdbc4Blob extends AbstractJdbc4Blob implements Blob {

	public Jdbc4Blob(KBConnection connection, Oid oid)
			throws SQLException {
		super(connection, oid);
	}

}
