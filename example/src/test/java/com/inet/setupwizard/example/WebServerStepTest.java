package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The web server step on a fresh data folder: pending, with the problems of a taken port and of an empty context, and
 * executed on port 80 with SSL on 443.
 */
public class WebServerStepTest
{
    @Test
    public void freshSetupChecksTheConfigurationAndSetsUpPort80WithACertificate() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-webserver" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "webserver" );
        System.setProperty( "restart.exitcode", "75" );
        CountDownLatch restart = new CountDownLatch( 1 );
        NodeRestarter.setRestartHook( restart::countDown );

        Server server = ExampleHost.start();
        assertTrue( SetupCalls.post( server, "initSetupWizard", "{}" ).contains( "\"stepKey\":\"webserver\"" ), "the step is pending" );
        try( ServerSocket taken = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
        {
            String port = String.valueOf( taken.getLocalPort() );
            String answer = SetupCalls.post( server, "validateSteps", SetupCalls.webServerStorage( "{\"option\":\"standalone\",\"port\":\"" + port + "\"}" ) );
            assertTrue( answer.contains( "\"errors\":[\"The port " + port + " is not available.\"]" ), answer );
        }
        String answer = SetupCalls.post( server, "validateSteps", SetupCalls.webServerStorage( "{\"option\":\"iis\",\"protocol\":\"http\",\"context\":\"\"}" ) );
        assertTrue( answer.contains( "\"errors\":[\"Enter a context.\"]" ), answer );

        SetupCalls.post( server, "startExecution",
                         SetupCalls.webServerStorage( "{\"option\":\"standalone\",\"port\":\"80\",\"protocol\":\"http\",\"serverHostName\":\"localhost\"}" ) );
        assertTrue( restart.await( 30, TimeUnit.SECONDS ), "a restart is asked for" );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        assertEquals( "80", config.get( "listenerPort" ) );
        assertEquals( "http://localhost/", config.get( "serverURL" ) );
        assertEquals( "{\"context\":\"\",\"protocol\":\"http\",\"proxyType\":\"standalone\",\"version\":\"26.10.199\"}", config.get( "setupProxyMetaData" ) );
        assertEquals( "443", config.get( "listenerSslPort" ) );
        Path ssh = data.resolve( "persistence" ).resolve( ".ssh" );
        assertEquals( ssh.resolve( "sslCertificate.crt" ).toString(), config.get( "listenerSslCertificate" ) );
        assertTrue( Files.readString( ssh.resolve( "sslCertificate.crt" ) ).startsWith( "-----BEGIN CERTIFICATE-----" ) );
        assertTrue( Files.readString( ssh.resolve( "privateKey.key" ) ).startsWith( "-----BEGIN PRIVATE KEY-----" ) );
        server.stop();
    }
}
