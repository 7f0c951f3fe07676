package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The update of an IIS setup of an older version where Windows' appcmd is missing: the old resources are removed and
 * copied anew, the application can't be configured, which is a warning, and the version is stored.
 */
public class WebServerUpdateIisTest
{
    @Test
    public void iisResourcesAreRenewedAndTheMissingAppcmdIsAWarning() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-webserver-iis" );
        Files.writeString( data.resolve( "configuration.properties" ),
                           "setupProxyMetaData={\"context\":\"app\",\"protocol\":\"https\",\"proxyType\":\"iis\",\"version\":\"20.10\"}\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "webserver" );
        // the installation folder of the host is the working directory
        Path iis = Paths.get( "IIS" ).toAbsolutePath();
        Files.createDirectories( iis );
        Files.writeString( iis.resolve( "index.htm" ), "old" );
        try
        {
            Server server = ExampleHost.start();
            SetupCalls.waitForSetupFinished();
            assertEquals( "{\"context\":\"app\",\"protocol\":\"https\",\"proxyType\":\"iis\",\"version\":\"26.10.199\"}",
                          ConfigurationManager.getInstance().getCurrent().get( "setupProxyMetaData" ) );
            assertTrue( Files.readString( iis.resolve( "index.htm" ) ).contains( "default.aspx/" ) );
            assertTrue( Files.exists( iis.resolve( "ClientProxy.vb" ) ) );
            String answer = SetupCalls.post( server, "initSetupWizard", "{}" );
            assertTrue( answer.contains( "The AppCmd.exe command line could not be found" ), answer );
            server.stop();
        }
        finally
        {
            for( Path file : Files.isDirectory( iis ) ? Files.list( iis ).toList() : List.<Path>of() )
            {
                Files.delete( file );
            }
            Files.deleteIfExists( iis );
        }
    }
}
