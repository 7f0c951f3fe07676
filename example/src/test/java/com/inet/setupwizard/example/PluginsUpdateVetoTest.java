/*
 * Checks the plugins update veto while the plugin store client is loaded. All tests share one
 * temporary data directory and reset the plug-in manager before each start. One test stores
 * plug-ins to update, sees UpdatePluginsStep pending and the veto held, then runs the step and
 * sees the veto released and the input removed from the configuration file. The other test starts
 * without updates and expects the veto released once the setup finishes.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.setupwizard.execution.pluginupdate.PluginsUpdateVeto;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plugins update veto with a loaded plugin store client, whose update step the example registers.
 */
public class PluginsUpdateVetoTest
{
    /**
     * The data directory is kept so that configuration.properties can be read from disk after the
     * update step.
     */
    private static Path dataDir;

    private Server server;

    @BeforeAll
    public static void settings() throws Exception
    {
        dataDir = Files.createTempDirectory( "setup-update" );
        SetupCalls.hostSettings( dataDir.toString(), "remotegui,webserver,pluginstore.client" );
    }

    @BeforeEach
    public void newStart()
    {
        // The reset lets each start register the plug-ins anew, including the veto that
        // updateVeto() looks up.
        ServerPluginManager.reset();
    }

    @AfterEach
    public void stop() throws Exception
    {
        server.stop();
    }

    @Test
    public void givenUpdatesHoldTheVetoUntilTheUpdateStepHasRun() throws Exception
    {
        // The value is stored before the start, so the setup check finds plug-ins that wait for
        // their update.
        ConfigurationManager.getInstance().getCurrent().put( "pluginsToUpdate", "ftp" );
        server = ExampleHost.start();
        assertTrue( SetupCalls.post( server, "initSetupWizard", "{}" ).contains( "\"stepKey\":\"UpdatePluginsStep\"" ) );
        // checkForVeto answers non-null while the veto is held and null once it is released.
        assertNotNull( updateVeto().checkForVeto(), "held while plug-ins wait for their update" );

        assertEquals( -2, SetupCalls.execute( server, "", "UpdatePluginsStep" ).get( "currentStep" ).getAsInt() );
        SetupCalls.waitForSetupFinished();
        assertNull( updateVeto().checkForVeto(), "released" );
        // The file on disk is read, not the in-memory configuration, so the removal must have been
        // written out.
        assertFalse( Files.readString( dataDir.resolve( "configuration.properties" ) ).contains( "pluginsToUpdate" ), "input cleared" );
    }

    @Test
    public void withoutUpdatesTheVetoIsReleasedAtStart() throws Exception
    {
        server = ExampleHost.start();
        // The test waits for the setup to finish, because the veto is released only then.
        SetupCalls.waitForSetupFinished();
        assertNull( updateVeto().checkForVeto() );
    }

    private static PluginsUpdateVeto updateVeto()
    {
        // get() throws NoSuchElementException if no PluginsUpdateVeto is registered.
        return (PluginsUpdateVeto)ServerPluginManager.getInstance().get( VetoPower.class ).stream()
                        .filter( veto -> veto instanceof PluginsUpdateVeto ).findFirst().get();
    }
}
