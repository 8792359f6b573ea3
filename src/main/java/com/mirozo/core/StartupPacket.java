package com.mirozo.core;

import java.io.IOException;

/**
 * The first message of a session. Protocol 3: Int32 length, Int32 (major &lt;&lt; 16 | minor), the
 * NUL-terminated pairs user, database (and auto_shutdown 1 for a shared-memory session that asks
 * for it), then a final NUL. Protocols 1 and 2: the fixed 296-byte packet of length, version,
 * database[64], user[32], options[64], unused[64] and tty[64].
 */
public class StartupPacket
{
    private static final int SM_DATABASE = 64;
    private static final int SM_USER = 32;
    private static final int SM_OPTIONS = 64;
    private static final int SM_UNUSED = 64;
    private static final int SM_TTY = 64;

    private int major;
    private int minor;
    private String user;
    private String database;
    private boolean autoShutdown;

    public StartupPacket(int major, int minor, String user, String database, boolean autoShutdown)
    {
        this.major = major;
        this.minor = minor;
        this.user = user;
        this.database = database;
        this.autoShutdown = autoShutdown;
    }

    public StartupPacket(int major, int minor, String user, String database)
    {
        this(major, minor, user, database, false);
    }

    public void writeTo(KB_Stream stream) throws IOException
    {
        int version = (major << 16) | minor;
        if (major < 3)
        {
            stream.SendInteger(4 + 4 + SM_DATABASE + SM_USER + SM_OPTIONS + SM_UNUSED + SM_TTY, 4);
            stream.SendInteger(version, 4);
            stream.Send(database.getBytes(), SM_DATABASE);
            stream.Send(user.getBytes(), SM_USER);
            stream.Send(new byte[0], SM_OPTIONS + SM_UNUSED + SM_TTY);
            return;
        }
        String[] pairs = autoShutdown
            ? new String[] { "user", user, "database", database, "auto_shutdown", "1" }
            : new String[] { "user", user, "database", database };
        byte[][] encoded = new byte[pairs.length][];
        int length = 4 + 4 + 1;
        for (int i = 0; i < pairs.length; i++)
        {
            encoded[i] = pairs[i].getBytes();
            length += encoded[i].length + 1;
        }
        stream.SendInteger(length, 4);
        stream.SendInteger(version, 4);
        for (int i = 0; i < encoded.length; i++)
        {
            stream.Send(encoded[i]);
            stream.SendChar(0);
        }
        stream.SendChar(0);
    }
}
