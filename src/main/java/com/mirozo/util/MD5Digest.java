package com.mirozo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The answer to the server's MD5 password request (authentication code 5).
 */
public class MD5Digest
{
    private MD5Digest()
    {
    }

    /**
     * Returns "md5" + md5hex(md5hex(password + user) + salt), 35 ASCII bytes without a NUL.
     *
     * @param user     the user name as sent in the startup packet
     * @param password the password in clear text
     * @param salt     the 4 salt bytes of the request
     */
    public static byte[] encode(String user, String password, byte[] salt)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
            md.update(user.getBytes());
            byte[] inner = toHex(md.digest());
            md.update(inner);
            md.update(salt, 0, 4);
            byte[] outer = toHex(md.digest());
            byte[] answer = new byte[35];
            answer[0] = 'm';
            answer[1] = 'd';
            answer[2] = '5';
            System.arraycopy(outer, 0, answer, 3, 32);
            return answer;
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e.toString());
        }
    }

    private static byte[] toHex(byte[] digest)
    {
        final String digits = "0123456789abcdef";
        byte[] hex = new byte[digest.length * 2];
        for (int i = 0; i < digest.length; i++)
        {
            hex[2 * i] = (byte) digits.charAt((digest[i] >> 4) & 0xf);
            hex[2 * i + 1] = (byte) digits.charAt(digest[i] & 0xf);
        }
        return hex;
    }
}
