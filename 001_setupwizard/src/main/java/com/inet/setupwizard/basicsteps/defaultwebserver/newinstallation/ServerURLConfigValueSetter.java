package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.webserver.StandaloneExecutionTask;

import java.net.URL;
import java.util.Objects;

/**
 * This config value setter class is responsible for setting the {@link ConfigKey#SERVER_URL} value when setting up the default web server.  
 */
public class ServerURLConfigValueSetter
{
    
    /**
     * The largest value for a port number.
     */
    public static final int MAX_PORT = 65535;

    /**
     * Constructor creates an instance.
     */
    public ServerURLConfigValueSetter( )
    {
        super( );
    }
    
    /**
     * Set the server url in the current config with these arguments.
     * @param isSecureProtocol {@code true} for https ssl protocol, {@code false} for http.
     * @param address the host address of the server url.
     * @param port the listener port on that host.
     * @param context the context route of the server url.
     */
    public void setServerURLInCurrentConfiguration( boolean isSecureProtocol, String address, int port, String context )
    {
        if( address == null )
        {
            throw new IllegalArgumentException( "address must not be null" );
        }
        // Port 0 is accepted. Only values outside 0..65535 are rejected.
        if( port < 0 || port > MAX_PORT )
        {
            throw new IllegalArgumentException( "port must not be negative or greater than " + MAX_PORT );
        }
        if( context == null )
        {
            throw new IllegalArgumentException( "context must not be null" );
        }
        StringBuilder newServerUrl = new StringBuilder( );
        newServerUrl.append( isSecureProtocol ? "https" : "http" )
                    .append( "://" )
                    .append( address )
                    .append( ( !isSecureProtocol && port == 80 ) || ( isSecureProtocol && port == StandaloneExecutionTask.DEFAULT_HTTPS_PORT ) ? "" : ":" + port )
                    .append( "/" )
                    //IIS Way
                    .append( context.isEmpty() ? "" : context + "/" );
            
        this.setServerURLInCurrentConfiguration( newServerUrl.toString() );
        
    }
    
    /**
     * Sets the <code>serverUrl</code> value in the current config to <code>serverUrl</code> if it is different to the current value, as long as that is not the default value.
     * @param serverUrl the url to set.
     */
    public void setServerURLInCurrentConfiguration( String serverUrl )
    {
        Configuration config = ConfigurationManager.getInstance( ).getCurrent();
        
        String currentServerUrl = config.get( ConfigKey.SERVER_URL.getKey() );
        
        // The comparison with the default only happens while no value is stored. A stored value is
        // simply replaced if it differs.
        if( currentServerUrl == null )
        {
            String defaultServerUrl = ConfigKey.SERVER_URL.getDefault();
            try
            {
                URL newURL = new URL( serverUrl );
                URL defaultURL = new URL( defaultServerUrl );
    
                String newPath = newURL.getPath( );
                // insure that we do not have an empty string for the path but we have '/' instead
                newPath = newPath.length() == 0 ? "/" : newPath;
                String defaultPath = defaultURL.getPath( );
                // insure that we do not have an empty string for the path but we have '/' instead
                defaultPath = defaultPath.length() == 0 ? "/" : defaultPath;
    
                int newPort = newURL.getPort( );
                // Without an explicit port getPort returns -1, so the scheme default is used: 80
                // for http, 443 for https.
                newPort = newPort >= 0 ? newPort : newURL.getDefaultPort();
                // The port is compared with the current listener port, not with the port of the
                // default URL.
                int listenerPort = ConfigKey.LISTENER_PORT.getCurrent( );
    
                // When the proposed URL matches the default, the key stays unset so the default
                // value keeps applying.
                if( //protocol agrees
                    newURL.getProtocol( ).equals( defaultURL.getProtocol( ) )
                        //host agrees
                        && newURL.getHost( ).equals( defaultURL.getHost( ) )
                        //path agrees
                        && newPath.equals( defaultPath )
                        //port agrees
                        && newPort == listenerPort )
                {
                    //then don't change the serverURL
                    SetupLogger.LOGGER.info( "Use default ServerUrl: " + serverUrl );
                    return;
                }
            }
            catch( Exception e )
            {
                // If either URL cannot be parsed, only this check is skipped and the proposed
                // value is stored below.
                SetupLogger.LOGGER.info( e );
                //all other cases, set the url to what was proposed to us.
            }
        }
        // Nothing is written when the value is unchanged.
        if( !Objects.equals( serverUrl, currentServerUrl ) )
        {
            SetupLogger.LOGGER.info( "Setting ServerUrl config value to " + serverUrl );
            config.put( ConfigKey.SERVER_URL, serverUrl );
        }
        else
        {
            SetupLogger.LOGGER.info( "Current ServerUrl config value is: " + currentServerUrl );
        }
    }
    
}
