// Stand-in for the host server's API: network helpers.
package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helper for the network.
 */
public class NetworkFunctions
{
    /**
     * @return the full name of this machine, "localhost" if it can't be determined
     */
    public static String getCanonicalLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch( UnknownHostException e )
        {
            return "localhost";
        }
    }
}
