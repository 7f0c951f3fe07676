// Stand-in for the host server's API: tells whether the server runs in production, from the system property host.production.
package com.inet.shared.utils;

/**
 * Tells whether the server runs in production or in development.
 */
public class ProductionEnvironmentCheck
{
    /**
     * @return true if the system property {@code host.production} is {@code true}
     */
    public static boolean inProduction()
    {
        return Boolean.getBoolean( "host.production" );
    }
}
