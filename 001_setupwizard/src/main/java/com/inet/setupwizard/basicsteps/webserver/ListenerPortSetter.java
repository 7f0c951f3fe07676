package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;

import java.net.MalformedURLException;
import java.net.URL;

public class ListenerPortSetter {

    /**
     * Checks what URL the server is running on and extracts the port from the URL.<br>
     * <br>
     * Example:<br>
     * Assuming, the start properties contain the property {@code UrlString} with the value {@code http://127.0.0.1:80},
     * the listener port is 80.<br>
     * The port is then extracted and stored into the current configuration.
     * @throws IllegalStateException if server url is malformed
     */
    public void setPortThatServerIsListeningOnIntoCurrentConfig() {
        String urlString = ServerPluginManager.getInstance().getStartProperties().getProperty( "UrlString" );
        try {
            URL url = new URL( urlString );
            // without an explicit port the URL's protocol default is the listener port
            int listenerPort = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.LISTENER_PORT.getKey(), String.valueOf( listenerPort ) );
        } catch( MalformedURLException e ) {
            // Rethrown unchecked, so callers need no catch; the message carries the offending
            // value.
            throw new IllegalStateException( "start properties contain invalid value of property UrlString: " + urlString, e );
        }
    }
}
