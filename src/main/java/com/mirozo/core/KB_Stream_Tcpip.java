package com.mirozo.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The wire stream over TCP/IP. Driver.makeSSL replaces connection, sys_input and sys_output when
 * the server accepts SSL.
 */
public class KB_Stream_Tcpip extends KB_Stream
{
    public Socket connection;
    public String host;
    public int port;

    /**
     * A java.net.ConnectException (nobody listens on the port) passes through unchanged, so that
     * callers can tell it from other I/O errors.
     */
    public KB_Stream_Tcpip(String host, int port) throws IOException
    {
        this.host = host;
        this.port = port;
        connection = new Socket(host, port);
        sys_input = new BufferedInputStream(connection.getInputStream(), 8192);
        sys_output = new BufferedOutputStream(connection.getOutputStream(), 8192);
    }

    public void close() throws IOException
    {
        super.close();
        connection.close();
    }
}
