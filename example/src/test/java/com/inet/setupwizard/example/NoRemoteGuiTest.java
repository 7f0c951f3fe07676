/*
 * Starts the example host with only the webserver plug-in and fetches /setup over HTTP twice. The
 * first start has a pending step with a page, and the page names the missing remote GUI. After the
 * plug-in manager is reset, the second start has nothing pending and the page says so.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * Without the remote GUI, /setup only tells whether the setup has something to do.
 */
public class NoRemoteGuiTest
{
    @Test
    public void setupAnswersWhetherAStepIsPending() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-noremotegui" ).toString(), "webserver" );
        // a step with a page does not run by itself
        TestStep.register( "pageStep", true, false );
        assertTrue( getSetupPage().contains( "remote GUI" ) );

        // The reset drops the registered step, so the second start has nothing pending.
        ServerPluginManager.reset();
        assertTrue( getSetupPage().contains( "nothing to do" ) );
    }

    /**
     * Starts a fresh host for each call and stops it before returning only the body. The HTTP
     * status is not checked.
     */
    private static String getSetupPage() throws Exception
    {
        Server server = ExampleHost.start();
        String page = HttpClient.newHttpClient().send( HttpRequest.newBuilder( server.getURI().resolve( "/setup" ) ).build(),
                                                       HttpResponse.BodyHandlers.ofString() ).body();
        server.stop();
        return page;
    }
}
