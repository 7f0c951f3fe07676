// Stand-in for the host server's API: the process that starts the server again after it ends; it runs when the system property restart.exitcode is set.
package com.inet.process;

/**
 * The process that starts the server and starts it again when it ends with the restart exit code.
 */
public class ProcessStarter
{
    /**
     * @return true if the system property {@code restart.exitcode} gives the exit code that asks for a restart
     */
    public static boolean isProcessStarterRunning()
    {
        return Integer.getInteger( "restart.exitcode" ) != null;
    }
}
