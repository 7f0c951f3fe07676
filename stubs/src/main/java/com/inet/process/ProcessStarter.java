// Stand-in for the host server's API: the process that starts the server again after it ends; the system property host.restartLoop tells whether it runs.
package com.inet.process;

/**
 * The process that starts the server and starts it again when it ends for a restart.
 */
public class ProcessStarter
{
    /**
     * @return true if the system property {@code host.restartLoop} is {@code true}
     */
    public static boolean isProcessStarterRunning()
    {
        return Boolean.getBoolean( "host.restartLoop" );
    }
}
