package com.mirozo.util;

/**
 * The answer to the server's crypt password request (authentication code 4): the traditional DES
 * crypt(3) of the password with the 2-character salt, as written by commons-codec.
 */
public class UnixCrypt
{
    private UnixCrypt()
    {
    }

    public static String crypt(String salt, String password)
    {
        return org.apache.commons.codec.digest.UnixCrypt.crypt(password, salt);
    }
}
