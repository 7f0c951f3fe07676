// Stand-in for the host server's API: restarts the server; the host program sets how.
package com.inet.config.internal;

/**
 * Restarts the server nodes through the hook that the host program sets.
 */
public class NodeRestarter
{
    private static volatile Runnable restartHook;

    /**
     * @param hook what restarts the server, set by the host program
     */
    public static void setRestartHook( Runnable hook )
    {
        restartHook = hook;
    }

    /**
     * Runs the restart hook if the host program has set one.
     */
    public static void restartAllServerNodes()
    {
        Runnable hook = restartHook;
        if( hook != null )
        {
            hook.run();
        }
    }
}
