package com.mirozo.core;

import com.mirozo.KBNotification;

/**
 * One asynchronous notification: the channel name and the process id of the server session
 * that sent it.
 */
public class Notification implements KBNotification
{
    private String name;
    private int pid;

    public Notification(String name, int pid)
    {
        this.name = name;
        this.pid = pid;
    }

    public String getName()
    {
        return name;
    }

    public int getPID()
    {
        return pid;
    }
}
