package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.inet.config.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The proxy metadata file of older versions in the base folder moves into the configuration at start.
 */
public class ProxySetupMetaDataMigrationTest
{
    @Test
    public void theFileMovesIntoTheConfiguration() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-proxyfile" ).toString(), "remotegui,webserver" );
        // the base folder of the host is the working directory
        Path file = Paths.get( "proxyMetaData.settings" ).toAbsolutePath();
        Files.writeString( file, "{\"proxyType\":\"iis\",\"context\":\"app\",\"protocol\":\"https\",\"version\":\"20.10\"}\n" );
        try
        {
            Server server = ExampleHost.start();
            assertEquals( "{\"context\":\"app\",\"protocol\":\"https\",\"proxyType\":\"iis\",\"version\":\"20.10\"}",
                          ConfigurationManager.getInstance().getCurrent().get( "setupProxyMetaData" ) );
            assertFalse( Files.exists( file ), "the file is deleted" );
            server.stop();
        }
        finally
        {
            Files.deleteIfExists( file );
        }
    }
}
