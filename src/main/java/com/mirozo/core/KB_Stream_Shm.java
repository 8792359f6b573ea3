package com.mirozo.core;

import java.io.IOException;

/**
 * The shared-memory transport (ConnMode=shared_memory). It needs the server's native
 * shared-memory library, which cannot run in pure Java here, so the constructor always refuses
 * with an IOException; callers report it as kingbase.con.failed.
 */
public class KB_Stream_Shm extends KB_Stream
{
    /**
     * @param options the connection string, e.g. "dbname=DB user=U ... connmode=SHARED_MEMORY datadir='D'"
     */
    public KB_Stream_Shm(String options) throws IOException
    {
        throw new IOException("shared memory connection not supported: it needs the server's native library");
    }
}
