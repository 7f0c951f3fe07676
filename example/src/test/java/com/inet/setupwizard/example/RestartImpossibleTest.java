/*
 * Checks that a needed restart is reported as impossible in two setups. The first host runs
 * without the restart loop, and the second runs with the loop but without the webserver plug-in.
 * Each part registers a restart-needing TestStep, checks that adw_triggerRestart refuses, executes
 * the step, and reads the ports that restartServer answers.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.plugin.ServerPluginManager;

import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * Without the restart loop, and without the webserver plug-in, a needed restart is reported as impossible.
 */
public class RestartImpossibleTest
{
    @Test
    public void aNeededRestartIsReportedAsImpossible() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-norestart" ).toString(), "remotegui,webserver" );
        TestStep.register( "restartStep", true, true );
        Server server = ExampleHost.start();
        // Before any step that needs a restart has run, both ports are answered as -1.
        assertEquals( "{\"serverPort\":-1,\"serverPortHttps\":-1}", SetupCalls.post( server, "restartServer", "{}" ) );
        assertEquals( "{\"ok\":false}", SetupCalls.post( server, "adw_triggerRestart", "\"\"" ) );
        SetupCalls.execute( server, "", "restartStep" );
        // After the restart step, serverPort changes to -77 while serverPortHttps stays -1.
        // pingServer then confirms that no restart happened.
        assertEquals( "{\"serverPort\":-77,\"serverPortHttps\":-1}", SetupCalls.post( server, "restartServer", "{}" ) );
        assertEquals( "{\"wasRestarted\":false}", SetupCalls.post( server, "pingServer", "{}" ) );
        server.stop();

        // without the webserver plug-in the server never restarts, even under the restart loop
        System.setProperty( "host.plugins", "remotegui" );
        System.setProperty( "restart.exitcode", "75" );
        ServerPluginManager.reset();
        // The reset removed the first step, so a step under a new name is registered for the
        // second start.
        TestStep.register( "restartStep2", true, true );
        server = ExampleHost.start();
        assertEquals( "{\"ok\":false}", SetupCalls.post( server, "adw_triggerRestart", "\"\"" ) );
        SetupCalls.execute( server, "", "restartStep2" );
        assertEquals( "{\"serverPort\":-77,\"serverPortHttps\":-1}", SetupCalls.post( server, "restartServer", "{}" ) );
        server.stop();
    }
}
