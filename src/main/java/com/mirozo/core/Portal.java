package com.mirozo.core;

/**
 * A named portal of the extended protocol. The name is ASCII and encoded like statement names.
 */
public class Portal
{
    private byte[] encodedName;

    public Portal(String name)
    {
        encodedName = name.getBytes();
    }

    public byte[] getEncodedPortalName()
    {
        return encodedName;
    }
}
