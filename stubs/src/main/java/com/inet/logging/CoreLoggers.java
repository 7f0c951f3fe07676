// Stand-in for the host server's API: the loggers that belong to the core of the host server.
package com.inet.logging;

/**
 * Adds loggers to the core's loggers. The stand-in has no log settings, so it creates them with the default level.
 */
public class CoreLoggers
{
    /**
     * @param names the names of the loggers
     */
    public static void addLoggers( String... names )
    {
        for( String name : names )
        {
            LogManager.getLogger( name );
        }
    }
}
