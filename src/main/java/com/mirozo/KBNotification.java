package com.mirozo;

/**
 * A notification received after LISTEN, as returned by getNotifications().
 */
public interface KBNotification
{
    /**
     * @return the channel name given to NOTIFY
     */
    String getName();

    /**
     * @return the process id of the server session that sent it
     */
    int getPID();
}
