/*
 * Registers the setup wizard plug-in's extensions directly, without starting a host, and picks its
 * PluginActivationMigrator from the registered setup steps. The tests write pluginsActivated into
 * the current configuration and call the step's hasPendingTasks and execute directly. Each test
 * overwrites the stored activations first, so the tests do not depend on their order.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationMigrator;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules of the plug-in migrations that the setup wizard registers, applied by its migration step.
 */
public class PluginMigrationRulesTest
{
    /**
     * The migration step is looked up once and shared by both tests.
     */
    private static PluginActivationMigrator migrationStep;

    @BeforeAll
    public static void registerThePlugin() throws Exception
    {
        // The data directory is set before the extensions are registered, so configuration access
        // uses a temporary folder.
        System.setProperty( "host.dataDir", Files.createTempDirectory( "setup-rules" ).toString() );
        new SetupWizardPlugin().registerExtension( ServerPluginManager.getInstance() );
        // get() throws NoSuchElementException if the plug-in registered no
        // PluginActivationMigrator.
        migrationStep = (PluginActivationMigrator)ServerPluginManager.getInstance().get( SetupStep.class ).stream()
                        .filter( step -> step instanceof PluginActivationMigrator ).findFirst().get();
    }

    @Test
    public void aTargetIsActivatedOnlyWhileItIsNotActive()
    {
        storeActivations( "{\"taskplanner.http\":true}" );
        System.setProperty( "host.plugins", "webapi.core" );
        // The taskplanner.http activation targets webapi.core, so the step has nothing to do while
        // webapi.core is loaded.
        assertFalse( migrationStep.hasPendingTasks(), "webapi.core is loaded" );
        // Clearing the property makes webapi.core missing, and also keeps the setting from
        // reaching the other test.
        System.clearProperty( "host.plugins" );
        assertTrue( migrationStep.hasPendingTasks(), "webapi.core is missing" );
    }

    @Test
    public void replacedPluginsAreRemovedAndTheirSuccessorsActivated() throws Exception
    {
        storeActivations( "{\"meetup\":true,\"meetup.tickets\":true}" );
        migrationStep.execute( new EmptyStepConfig(), Map.of() );
        // meetup becomes cowork and meetup.tickets becomes cowork.tickets. The old keys are
        // removed, so only the two successors remain.
        assertEquals( Map.of( "cowork", true, "cowork.tickets", true ),
                      new Json().fromJson( ConfigurationManager.getInstance().getCurrent().get( "pluginsActivated" ), Map.class ) );
    }

    private static void storeActivations( String json )
    {
        // This overwrites any value that an earlier test left behind.
        ConfigurationManager.getInstance().getCurrent().put( "pluginsActivated", json );
    }
}
