package com.mirozo.core;

import java.nio.charset.Charset;

/**
 * The Java side of the client encoding: a charset that turns SQL text and values into wire bytes
 * and back. The server-side names stay in the connection; the table here maps them to Java
 * charsets and back.
 */
public class Encoding
{
    /**
     * Pairs of server encoding name and Java charset name. For a Java charset the first row that
     * names it gives the server name.
     */
    private static final String[][] encodings = {
        { "UTF8", "UTF-8" },
        { "UNICODE", "UTF-8" },
        { "GBK", "GBK" },
        { "GB18030", "GB18030" },
        { "EUC_CN", "GB2312" },
        { "BIG5", "Big5" },
        { "EUC_JP", "EUC-JP" },
        { "SJIS", "Shift_JIS" },
        { "EUC_KR", "EUC-KR" },
        { "LATIN1", "ISO-8859-1" },
        { "LATIN9", "ISO-8859-15" },
        { "WIN1252", "windows-1252" },
        { "SQL_ASCII", "US-ASCII" },
    };

    private Charset charset;

    private Encoding(Charset charset)
    {
        this.charset = charset;
    }

    /**
     * The JVM's default charset, used until the connection knows its encoding.
     */
    public static Encoding defaultEncoding()
    {
        return new Encoding(Charset.defaultCharset());
    }

    /**
     * @param dbEncoding   a server encoding name, or null
     * @param javaEncoding a Java charset name, or null; it wins when the JVM supports it
     * @return the encoding; the JVM default when neither name is known
     */
    public static Encoding getEncoding(String dbEncoding, String javaEncoding)
    {
        if (javaEncoding != null && Charset.isSupported(javaEncoding))
            return new Encoding(Charset.forName(javaEncoding));
        for (int i = 0; dbEncoding != null && i < encodings.length; i++)
        {
            if (encodings[i][0].equalsIgnoreCase(dbEncoding) && Charset.isSupported(encodings[i][1]))
                return new Encoding(Charset.forName(encodings[i][1]));
        }
        return defaultEncoding();
    }

    /**
     * Maps a Java charset name to a server encoding name, never null. A charset missing from the
     * table gives its name in upper case without punctuation ("ISO-8859-2" gives "ISO88592"),
     * the alias form the server also accepts.
     */
    public static String getDatabaseEncoding(String javaEncoding)
    {
        String name = Charset.isSupported(javaEncoding) ? Charset.forName(javaEncoding).name() : javaEncoding;
        for (int i = 0; i < encodings.length; i++)
        {
            if (encodings[i][1].equalsIgnoreCase(name))
                return encodings[i][0];
        }
        return name.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    public byte[] encode(String s)
    {
        return s.getBytes(charset);
    }

    public String decode(byte[] b)
    {
        return new String(b, charset);
    }

    /**
     * @return the Java charset name, usable with new String(bytes, name) and getBytes(name)
     */
    public String name()
    {
        return charset.name();
    }
}
