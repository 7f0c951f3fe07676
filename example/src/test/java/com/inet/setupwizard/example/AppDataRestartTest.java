/*
 * Drives the app-data step of the setup wizard through a simulated restart loop against the
 * example host over HTTP. A configuration that points at a missing folder makes the step pending.
 * The test posts a new folder and waits for the restart hook. It then stops the host, resets the
 * plug-in manager and starts the host again, as the loop would. The second run checks that the
 * folder was stored and the step is gone, then runs a step that needs a restart and reads the
 * ports that restartServer answers.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;
import com.inet.plugin.ServerPluginManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The app-data step under the restart loop: the new folder is stored, the host comes back without the pending step;
 * after a step that needs a restart, restartServer answers the ports.
 */
public class AppDataRestartTest
{
    @Test
    public void newAppDataFolderIsStoredAndTheHostComesBackWithoutThePendingStep() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-appdata" );
        Path newFolder = Files.createDirectory( data.resolve( "new" ) );
        // The stored appDataPath names a folder that is never created, and that is what makes
        // initSetupWizard report the step with "is not writable".
        Files.writeString( data.resolve( "configuration.properties" ), "appDataPath=" + data.resolve( "missing" ) + "\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        int port;
        // Port 0 lets the operating system pick a free port. The socket is closed at the end of
        // the block, so the host can bind that same known port.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        System.setProperty( "host.port", String.valueOf( port ) );
        // This setting puts the host under the restart loop, as the other tests in this package
        // also do.
        System.setProperty( "restart.exitcode", "75" );
        // The semaphore starts with no permits and each restart request releases one. The two
        // tryAcquire calls therefore count two separate restart requests, one from
        // adw_triggerRestart and one from restartStep.
        Semaphore restarts = new Semaphore( 0 );
        NodeRestarter.setRestartHook( restarts::release );

        Server server = ExampleHost.start();
        String init = SetupCalls.post( server, "initSetupWizard", "{}" );
        assertTrue( init.contains( "\"stepKey\":\"checkAppDataWritable\"" ) && init.contains( "is not writable" ), init );
        assertEquals( "{\"ok\":true}", SetupCalls.post( server, "adw_triggerRestart", "\"" + newFolder + "\"" ) );
        assertTrue( restarts.tryAcquire( 10, TimeUnit.SECONDS ) );

        // the restart loop starts the host again
        server.stop();
        // The reset drops every registration from the first run. The TestStep is registered only
        // afterwards, so the second start sees it and the first one never did.
        ServerPluginManager.reset();
        TestStep.register( "restartStep", true, true );
        server = ExampleHost.start();
        assertEquals( newFolder.toString(), ConfigurationManager.getInstance().getCurrent().get( "appDataPath" ) );
        assertFalse( SetupCalls.post( server, "initSetupWizard", "{}" ).contains( "checkAppDataWritable" ) );

        assertEquals( -2, SetupCalls.execute( server, "", "restartStep" ).get( "currentStep" ).getAsInt() );
        assertTrue( restarts.tryAcquire( 10, TimeUnit.SECONDS ) );
        // no listener port is configured: the port that the host listens on and its HTTPS twin
        assertEquals( port, server.getURI().getPort() );
        // The HTTPS port is the listening port with its last three digits replaced by 443, through
        // integer division. For example, 54321 / 1000 * 1000 + 443 gives 54000 + 443 = 54443.
        assertEquals( "{\"serverPort\":" + port + ",\"serverPortHttps\":" + (port / 1000 * 1000 + 443) + "}",
                      SetupCalls.post( server, "restartServer", "{}" ) );
        server.stop();
    }
}
