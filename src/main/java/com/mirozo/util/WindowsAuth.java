package com.mirozo.util;

import com.mirozo.jdbc2.AbstractJdbc2Connection;

import java.sql.SQLException;

/**
 * Windows authentication (OSAuth=true, authentication code 7). It needs the server's native
 * Windows library, which cannot run in pure Java here, so it always refuses with
 * kingbase.con.auth for code 7.
 */
public class WindowsAuth
{
    private WindowsAuth()
    {
    }

    public static void windowsSendAuth(AbstractJdbc2Connection conn) throws SQLException
    {
        throw new KSQLException("kingbase.con.auth", new Integer(7));
    }
}
