package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.maintenance.api.backup.ConfigurationBackupVeto;
import com.inet.maintenance.api.restore.RestoreSetupExtension;
import com.inet.maintenance.api.restore.RestoreSetupExtension.RestartHandoff;
import com.inet.maintenance.api.restore.RestoreSetupState;
import com.inet.maintenance.api.restore.RestoreSetupState.Status;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The restore extension as the maintenance plug-in calls it: it runs the pending steps and reports their state.
 */
public class RestoreTest
{
    @BeforeAll
    public static void settings() throws IOException
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-restore" ).toString(), "remotegui,webserver,maintenance" );
    }

    @BeforeEach
    public void newStart()
    {
        ServerPluginManager.reset();
    }

    @Test
    public void restoreExecutesThePendingStepAndCompletes() throws Exception
    {
        TestStep step = TestStep.register( "restorePending", true, false );
        Server server = ExampleHost.start();
        assertEquals( Set.of( "setupChain", "setupExecutedSteps", "setupProxyMetaData", "setupLastMigratedPluginVersions" ),
                      ServerPluginManager.getInstance().getSingleInstance( ConfigurationBackupVeto.class ).getVetoedKeys() );
        TestStep.awaitSetupCheck();
        assertFalse( step.isExecuted(), "a step with a page waits for the wizard or the restore" );

        RestoreSetupState state = runRestore( () -> {} );
        assertEquals( Status.COMPLETED, state.getStatus(), state.getMessage() );
        assertTrue( step.isExecuted() );
        server.stop();
    }

    @Test
    public void aStepThatNeedsARestartPreparesTheHandoff() throws Exception
    {
        TestStep.register( "restoreRestart", true, true );
        Server server = ExampleHost.start();
        AtomicBoolean prepared = new AtomicBoolean();
        RestoreSetupState state = runRestore( () -> prepared.set( true ) );
        assertEquals( Status.RESTART_REQUIRED, state.getStatus(), state.getMessage() );
        assertTrue( prepared.get() );
        server.stop();
    }

    @Test
    public void aHandoffThatCantBeStoredFails() throws Exception
    {
        TestStep.register( "restoreHandoffFails", true, true );
        Server server = ExampleHost.start();
        RestoreSetupState state = runRestore( () -> {
            throw new IOException( "disk full" );
        } );
        assertEquals( Status.FAILED, state.getStatus() );
        assertTrue( state.getMessage().endsWith( ": disk full" ), state.getMessage() );
        server.stop();
    }

    /**
     * Starts the restore's setup run and asks for its state until it no longer runs, as the maintenance plug-in does.
     */
    private static RestoreSetupState runRestore( RestartHandoff handoff ) throws InterruptedException
    {
        RestoreSetupExtension restore = ServerPluginManager.getInstance().getSingleInstance( RestoreSetupExtension.class );
        RestoreSetupState state = restore.startOrGetState( handoff );
        for( int i = 0; i < 200 && state.getStatus() == Status.RUNNING; i++ )
        {
            Thread.sleep( 100 );
            state = restore.startOrGetState( handoff );
        }
        return state;
    }
}
