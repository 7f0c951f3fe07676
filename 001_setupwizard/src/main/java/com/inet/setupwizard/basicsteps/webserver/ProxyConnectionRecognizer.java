package com.inet.setupwizard.basicsteps.webserver;

import com.inet.lib.util.NetworkFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.net.ssl.SSLHandshakeException;

public class ProxyConnectionRecognizer {

    public boolean isMicrosoftIISListeningOnHttpPort() {
        return matchesServerHeader( "Microsoft-IIS" );
    }

    private boolean matchesServerHeader( String headerPrefix ) {
        try {
            String headerValue = fetchServerHeader();
            // A response without a Server header counts as no match, as does any IOException while
            // connecting.
            if( headerValue == null ) {
                return false;
            }

            return headerValue.startsWith( headerPrefix );
        } catch( IOException ex ) {
            return false;
        }
    }

    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Using constant parameter for URL" )
    public boolean isPlainTextConnectionPossible() {
        try {
            URL localHostUrl = new URL( "http://" + NetworkFunctions.getCanonicalLocalHostName() );
            URLConnection connection = localHostUrl.openConnection();
            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 5000 );
            // any response other than a refused connection means that a plain text connection is possible
            try( InputStream in = connection.getInputStream() ) {
                return true;
            }
        } catch( ConnectException ex ) {
            // Only a refused connection means that nothing serves plain HTTP.
            return false;
        } catch( IOException ex ) {
            // Other failures, such as a read timeout or an HTTP error status (getInputStream
            // throws, for example FileNotFoundException on 404), still count as a possible plain
            // text connection.
            return true;
        }
    }

    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Using constant parameter for URL" )
    public boolean isSecureConnectionPossible() {
        try {
            URL localHostUrl = new URL( "https://" + NetworkFunctions.getCanonicalLocalHostName() );
            URLConnection connection = localHostUrl.openConnection();
            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 5000 );
            // a failed handshake still means that a secure endpoint is listening
            try( InputStream in = connection.getInputStream() ) {
                return true;
            }
        } catch( SSLHandshakeException ex ) {
            return true;
        } catch( IOException ex ) {
            // Any other IOException, including a refused connection, a timeout or an HTTP error
            // status, is reported as no secure connection.
            return false;
        }
    }

    private String fetchServerHeader() throws IOException {
        // This probe targets localhost rather than the canonical host name used by the other
        // probes. getHeaderField performs the request, and the finally block disconnects
        // afterwards.
        URL requestUrl = new URL( "http://localhost" );
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setConnectTimeout( 5000 );
        connection.setReadTimeout( 5000 );

        try {
            return connection.getHeaderField( "Server" );
        } finally {
            connection.disconnect();
        }
    }
}
