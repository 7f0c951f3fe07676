/*
 * Migrates a stored activation of a renamed plug-in through the example host. A configuration with
 * taskplanner.ftp activated makes the pluginsMigration step pending, and the test runs it through
 * startExecution. The test waits on a latch that the restart hook counts down, then reads the
 * rewritten pluginsActivated from the current configuration.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;
import com.inet.lib.json.Json;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The plugin activation migration through the example host: a stored activation of a renamed plug-in makes the step
 * pending, and its execution through the wizard rewrites the activations and asks for a restart.
 */
public class PluginActivationMigrationTest
{
    @Test
    public void storedActivationsAreMigratedAndARestartIsAskedFor() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-plugins" );
        // The only stored activation is taskplanner.ftp, which is the old name that makes the step
        // pending.
        Files.writeString( data.resolve( "configuration.properties" ), "pluginsActivated={\"taskplanner.ftp\":true}\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        // taskplanner is available but not loaded, which is why the migration activates it.
        System.setProperty( "host.availablePlugins", "taskplanner" );
        System.setProperty( "restart.exitcode", "75" );
        // The latch counts down on the first restart request, and await times out after ten
        // seconds if none comes.
        CountDownLatch restart = new CountDownLatch( 1 );
        NodeRestarter.setRestartHook( restart::countDown );

        Server server = ExampleHost.start();
        assertTrue( post( server, "initSetupWizard", "{}" ).contains( "\"stepKey\":\"pluginsMigration\"" ), "the step is pending" );
        post( server, "startExecution", "{\"storage\":{\"configs\":[{\"stepKey\":\"pluginsMigration\",\"jsonData\":\"{}\"}]}}" );
        assertTrue( restart.await( 10, TimeUnit.SECONDS ), "a restart is asked for" );
        // ftp replaces taskplanner.ftp, and the installed base of taskplanner.ftp is activated
        assertEquals( Map.of( "ftp", true, "taskplanner", true ),
                      new Json().fromJson( ConfigurationManager.getInstance().getCurrent().get( "pluginsActivated" ), Map.class ) );
        server.stop();
    }

    /**
     * Posts the body to /setup/<method> with a new client each time and returns the response body.
     * The status code is not checked.
     */
    private static String post( Server server, String method, String body ) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder( server.getURI().resolve( "/setup/" + method ) )
                                         .POST( HttpRequest.BodyPublishers.ofString( body ) ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }
}
