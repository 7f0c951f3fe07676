package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The update of an Apache proxy setup of an older version: it runs by itself at start, converts the setup to the
 * standalone server and warns.
 */
public class WebServerUpdateTest
{
    @Test
    public void apacheOfAnOlderVersionBecomesStandaloneWithAWarning() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-webserver-update" );
        Files.writeString( data.resolve( "configuration.properties" ),
                           "setupProxyMetaData={\"context\":\"app\",\"protocol\":\"http\",\"proxyType\":\"apache\",\"version\":\"20.10\"}\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "webserver" );

        Server server = ExampleHost.start();
        SetupCalls.waitForSetupFinished();
        assertEquals( "{\"context\":\"\",\"protocol\":\"http\",\"proxyType\":\"standalone\",\"version\":\"26.10.199\"}",
                      ConfigurationManager.getInstance().getCurrent().get( "setupProxyMetaData" ) );
        String answer = SetupCalls.post( server, "initSetupWizard", "{}" );
        assertTrue( answer.contains( "The Apache proxy is no longer supported" ), answer );
        server.stop();
    }
}
