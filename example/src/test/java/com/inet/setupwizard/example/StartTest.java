package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.setupwizard.SetupVetoPower;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The start of the plug-in through the example host, on an empty data folder and again on the same folder.
 */
public class StartTest
{
    @Test
    public void startSavesTheChainReleasesTheVetoAndLoadsTheChainAgain() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-start" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );

        Server server = ExampleHost.start();
        assertTrue( setupVeto().isFinished(), "nothing is pending: the setup veto is released" );
        String chain = ConfigurationManager.getInstance().getCurrent().get( "setupChain" );
        assertTrue( chain.contains( "\"activeSetup\":false" ), chain );
        server.stop();

        // a chain that was created anew would lose this mark
        ConfigurationManager.getInstance().getCurrent().put( "setupChain", chain.replace( "\"metaData\":{}", "\"metaData\":{\"mark\":\"kept\"}" ) );
        ServerPluginManager.reset();
        server = ExampleHost.start();
        assertTrue( setupVeto().isFinished() );
        assertEquals( chain.replace( "\"metaData\":{}", "\"metaData\":{\"mark\":\"kept\"}" ),
                      ConfigurationManager.getInstance().getCurrent().get( "setupChain" ) );
        server.stop();
    }

    private static SetupVetoPower setupVeto()
    {
        return (SetupVetoPower)ServerPluginManager.getInstance().get( VetoPower.class ).stream()
                        .filter( veto -> veto instanceof SetupVetoPower ).findFirst().get();
    }
}
