package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * A configuration with the setup chain of an old version, whose last migrated version is only known by the chain.
 */
public class LegacyConfigTest
{
    @Test
    public void anOldChainBecomesTheMigratedPluginVersionsAndANewChain() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-legacy" );
        Files.writeString( data.resolve( "configuration.properties" ),
                           "setupChain={\"versionStr\":\"19.2\",\"activeSetup\":true,\"metaData\":{\"mark\":\"old\"}}\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver,unknownplugin" );
        // a step with a page keeps the setup open, so the migrated versions are not replaced by the current ones
        TestStep.register( "legacyOpen", true, false );

        Server server = ExampleHost.start();
        TestStep.awaitSetupCheck();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        assertEquals( Map.of( "inetcore", "21.4.7373", "remotegui", "21.4.7373", "webserver", "21.4.7373" ),
                      new Json().fromJson( config.get( "setupLastMigratedPluginVersions" ), Map.class ) );
        assertFalse( config.get( "setupChain" ).contains( "\"mark\"" ), config.get( "setupChain" ) );
        server.stop();
    }
}
