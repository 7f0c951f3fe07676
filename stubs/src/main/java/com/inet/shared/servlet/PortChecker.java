// Stand-in for the host server's API: checks ports of this machine's loopback address, where the example host listens on the configured listener port.
package com.inet.shared.servlet;

import com.inet.config.ConfigKey;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Checks ports for the web server. The port that the server listens on is the configuration value
 * {@link ConfigKey#LISTENER_PORT}.
 */
public class PortChecker
{
    /**
     * @param port the port
     * @return true if the server listens on this port now
     */
    public boolean isSameAsPortThatServerIsListeningOn( int port )
    {
        return port == (Integer)ConfigKey.LISTENER_PORT.getCurrent();
    }

    /**
     * @param port the port
     * @return true if a server socket can be bound to the port of the loopback address now
     */
    public boolean isAvailable( int port )
    {
        try( ServerSocket socket = new ServerSocket( port, 1, InetAddress.getLoopbackAddress() ) )
        {
            return true;
        }
        catch( IOException e )
        {
            return false;
        }
    }

    /**
     * @param port the port as text
     * @return true if it is a number from 1 to 65535
     */
    public boolean isValidPort( String port )
    {
        try
        {
            int value = Integer.parseInt( port );
            return value > 0 && value <= 65535;
        }
        catch( NumberFormatException e )
        {
            return false;
        }
    }
}
