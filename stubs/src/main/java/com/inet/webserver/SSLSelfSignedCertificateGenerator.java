// Stand-in for the host server's API: creates a self-signed certificate with the JDK's keytool.
package com.inet.webserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Creates an RSA key and a self-signed certificate for it, valid for ten years. The keytool of the running Java
 * creates them in a temporary key store; both are written in PEM format.
 */
public class SSLSelfSignedCertificateGenerator
{
    /**
     * @param privateKey gets the private key (PKCS#8)
     * @param certificate gets the certificate (X.509)
     * @param commonName the host name the certificate is for
     * @param organizationalUnit the organizational unit, empty for none
     * @param organization the organization, empty for none
     * @param country the two-letter country code, empty for none
     * @throws IOException if keytool fails or a target can't be written
     * @throws GeneralSecurityException if the created key store can't be read
     */
    public void createCertificateAndPrivateKey( OutputStream privateKey, OutputStream certificate, String commonName,
                                                String organizationalUnit, String organization, String country )
        throws IOException, GeneralSecurityException
    {
        StringBuilder name = new StringBuilder( "CN=" ).append( commonName );
        appendPart( name, "OU", organizationalUnit );
        appendPart( name, "O", organization );
        appendPart( name, "C", country );
        String password = new BigInteger( 130, new SecureRandom() ).toString( 32 );
        Path folder = Files.createTempDirectory( "certificate" );
        Path store = folder.resolve( "store.p12" );
        try
        {
            Process process = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "keytool" ).toString(),
                                                  "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                                                  "-validity", "3650", "-dname", name.toString(), "-storetype", "PKCS12",
                                                  "-keystore", store.toString(), "-storepass", password )
                .redirectErrorStream( true ).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try( InputStream in = process.getInputStream() )
            {
                in.transferTo( output );
            }
            if( process.waitFor() != 0 )
            {
                throw new IOException( "keytool failed: " + output.toString( StandardCharsets.UTF_8 ) );
            }
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            try( InputStream in = Files.newInputStream( store ) )
            {
                keyStore.load( in, password.toCharArray() );
            }
            Key key = keyStore.getKey( "server", password.toCharArray() );
            writePem( privateKey, "PRIVATE KEY", key.getEncoded() );
            writePem( certificate, "CERTIFICATE", keyStore.getCertificate( "server" ).getEncoded() );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            throw new IOException( e );
        }
        finally
        {
            Files.deleteIfExists( store );
            Files.deleteIfExists( folder );
        }
    }

    private static void appendPart( StringBuilder name, String type, String value )
    {
        if( !value.isEmpty() )
        {
            name.append( ", " ).append( type ).append( '=' ).append( value );
        }
    }

    private static void writePem( OutputStream out, String type, byte[] data ) throws IOException
    {
        String pem = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder( 64, new byte[] { '\n' } ).encodeToString( data )
                     + "\n-----END " + type + "-----\n";
        out.write( pem.getBytes( StandardCharsets.UTF_8 ) );
    }
}
