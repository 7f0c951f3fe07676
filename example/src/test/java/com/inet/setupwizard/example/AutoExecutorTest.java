/*
 * Checks which setup steps the host runs by itself at start. Each test registers a TestStep,
 * starts the example host and waits for either the step's execution or the setup check. The host
 * settings are shared by all tests. The plug-in manager is reset and host.plugins is set again
 * before each test, because one test widens it. The properties that single tests set are cleared
 * after each test, together with stopping the server.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the setup wizard executes by itself at start, without the wizard.
 */
public class AutoExecutorTest
{
    /**
     * Each test assigns the server, and stop() shuts it down after every test.
     */
    private Server server;

    @BeforeAll
    public static void settings() throws IOException
    {
        System.setProperty( "host.dataDir", Files.createTempDirectory( "setup-auto" ).toString() );
        // Port 0 makes the host listen on any free port, so successive starts do not collide.
        System.setProperty( "host.port", "0" );
    }

    @BeforeEach
    public void newStart()
    {
        // Without the reset, steps registered by an earlier test would still be present at the
        // next start.
        ServerPluginManager.reset();
        System.setProperty( "host.plugins", "remotegui,webserver" );
    }

    @AfterEach
    public void stop() throws Exception
    {
        server.stop();
        System.clearProperty( "setupautoexecution" );
        System.clearProperty( "example.restorePlugins" );
    }

    @Test
    public void stepsWithoutAPageRunAtStart() throws Exception
    {
        TestStep step = TestStep.register( "autoNoPage", false, false );
        server = ExampleHost.start();
        // awaitExecution returns true once the step has run. A step without a page runs at start
        // even without setupautoexecution.
        assertTrue( step.awaitExecution() );
    }

    @Test
    public void theSettingRunsAStepWithAPage() throws Exception
    {
        System.setProperty( "setupautoexecution", "true" );
        TestStep step = TestStep.register( "autoSetting", true, false );
        server = ExampleHost.start();
        assertTrue( step.awaitExecution() );
    }

    @Test
    public void aRunningRestoreRunsAStepWithAPage() throws Exception
    {
        System.setProperty( "host.plugins", "remotegui,webserver,maintenance" );
        System.setProperty( "example.restorePlugins", "maintenance" );
        TestStep step = TestStep.register( "autoRestore", true, false );
        // maintenance must be loaded as a plug-in and also named in example.restorePlugins for the
        // restore to run the step with a page.
        server = ExampleHost.start();
        assertTrue( step.awaitExecution() );
    }

    @Test
    public void withoutMaintenanceNoRestoreRuns() throws Exception
    {
        System.setProperty( "example.restorePlugins", "maintenance" );
        TestStep step = TestStep.register( "autoNoRestore", true, false );
        server = ExampleHost.start();
        // maintenance is named for the restore but is not in host.plugins, so awaitRestore answers
        // null because no restore ran.
        assertNull( ExampleHost.awaitRestore() );
        // The test waits for the setup check first. Otherwise isExecuted could be false only
        // because the check has not happened yet.
        TestStep.awaitSetupCheck();
        assertFalse( step.isExecuted() );
    }

    @Test
    public void aStepThatNeedsARestartKeepsAllStepsForTheWizard() throws Exception
    {
        TestStep other = TestStep.register( "autoOther", false, false );
        TestStep restart = TestStep.register( "autoRestart", false, true );
        server = ExampleHost.start();
        TestStep.awaitSetupCheck();
        // The step that needs a restart keeps back the step that needs none, so neither runs
        // without the wizard.
        assertFalse( other.isExecuted() );
        assertFalse( restart.isExecuted() );
    }
}
