/*
 * Runs the restore that the example host is started for, reading its RestoreSetupState through
 * ExampleHost.awaitRestore. All tests share a data directory with maintenance loaded, and each
 * test resets the plug-in manager and names the plug-ins to restore. One restore runs a pending
 * step and completes. Another activates an inactive plug-in, writes a handoff file and asks for a
 * restart, after which a second start finishes from that file. A third restore fails because the
 * handoff cannot be written. The @Timeout applies to each test.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;
import com.inet.maintenance.api.backup.ConfigurationBackupVeto;
import com.inet.maintenance.api.restore.RestoreSetupState;
import com.inet.maintenance.api.restore.RestoreSetupState.Status;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The restore that the example host is started for, as the maintenance plug-in does it: the setup runs the pending
 * steps and reports their state.
 */
@Timeout( 60 )
public class RestoreTest
{
    /**
     * The handoff file lives in the shared data directory, so later tests see whatever an earlier
     * test left there.
     */
    private static Path handoffFile;

    @BeforeAll
    public static void settings() throws IOException
    {
        Path data = Files.createTempDirectory( "setup-restore" );
        handoffFile = data.resolve( "restoreHandoff.txt" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver,maintenance" );
    }

    @BeforeEach
    public void newStart()
    {
        ServerPluginManager.reset();
        // Each test starts with maintenance as the plug-in to restore, and single tests override
        // this.
        System.setProperty( "example.restorePlugins", "maintenance" );
    }

    @Test
    public void restoreExecutesThePendingStepAndCompletes() throws Exception
    {
        TestStep step = TestStep.register( "restorePending", true, false );
        Server server = ExampleHost.start();
        // These four setup keys are vetoed, so a configuration backup excludes them.
        assertEquals( Set.of( "setupChain", "setupExecutedSteps", "setupProxyMetaData", "setupLastMigratedPluginVersions" ),
                      ServerPluginManager.getInstance().getSingleInstance( ConfigurationBackupVeto.class ).getVetoedKeys() );
        // awaitRestore blocks until the restore reports its state. The message is passed to the
        // assertion so a failure shows why.
        RestoreSetupState state = ExampleHost.awaitRestore();
        assertEquals( Status.COMPLETED, state.getStatus(), state.getMessage() );
        assertTrue( step.isExecuted() );
        server.stop();
    }

    @Test
    public void anInactivePluginIsActivatedAndTheRestartCarriesOnFromTheHandoff() throws Exception
    {
        System.setProperty( "host.availablePlugins", "statistics" );
        System.setProperty( "example.restorePlugins", "statistics" );
        // statistics is available but not loaded and is asked for by the restore, so the restore
        // activates it and needs a restart under the loop.
        System.setProperty( "restart.exitcode", "75" );
        CountDownLatch restart = new CountDownLatch( 1 );
        NodeRestarter.setRestartHook( restart::countDown );
        Server server = ExampleHost.start();
        RestoreSetupState state = ExampleHost.awaitRestore();
        assertEquals( Status.RESTART_REQUIRED, state.getStatus(), state.getMessage() );
        assertTrue( ConfigurationManager.getInstance().getCurrent().get( "pluginsActivated" ).contains( "\"statistics\":true" ) );
        // The handoff holds the plug-in name, so the restarted host knows which restore to carry
        // on.
        assertEquals( "statistics", Files.readString( handoffFile ) );
        assertTrue( restart.await( 10, TimeUnit.SECONDS ), "the host restarts" );
        server.stop();

        // the restarted host carries on without the setting
        ServerPluginManager.reset();
        // The second start sets neither restore plug-ins nor the exit code, so it can only carry
        // on from the handoff file.
        System.clearProperty( "example.restorePlugins" );
        System.clearProperty( "restart.exitcode" );
        server = ExampleHost.start();
        state = ExampleHost.awaitRestore();
        assertEquals( Status.COMPLETED, state.getStatus(), state.getMessage() );
        // Once the restarted host has used the handoff, the file is deleted.
        assertFalse( Files.exists( handoffFile ) );
        server.stop();
    }

    @Test
    public void aHandoffThatCantBeStoredFails() throws Exception
    {
        // A directory at the handoff path makes writing the file fail. The FAILED message then
        // names the file.
        Files.createDirectory( handoffFile );
        TestStep.register( "restoreHandoffFails", true, true );
        Server server = ExampleHost.start();
        RestoreSetupState state = ExampleHost.awaitRestore();
        assertEquals( Status.FAILED, state.getStatus() );
        assertTrue( state.getMessage().contains( "restoreHandoff.txt" ), state.getMessage() );
        server.stop();
        // The directory is removed so that later tests can write the handoff file.
        Files.delete( handoffFile );
    }
}
