package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.setupwizard.SetupVetoPower;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;

/**
 * Calls of the tests to the started example host.
 */
class SetupCalls
{
    /**
     * Calls a service method of the setup wizard.
     * @param server the started host
     * @param methodName the name of the service method
     * @param json the request data
     * @return the JSON answer
     * @throws Exception if the call fails
     */
    static String post( Server server, String methodName, String json ) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder( URI.create( server.getURI() + "setup/" + methodName ) )
                                         .POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }

    /**
     * @param config the configuration of the web server step as JSON
     * @return the request data of validateSteps and startExecution with this configuration
     */
    static String webServerStorage( String config )
    {
        return "{\"currentStepKey\":\"webserver\",\"storage\":{\"configs\":[{\"stepKey\":\"webserver\",\"jsonData\":" + new Json().toJson( config ) + "}]}}";
    }

    /**
     * Waits until the setup veto is released, at most 30 seconds.
     * @throws InterruptedException if interrupted
     */
    static void waitForSetupFinished() throws InterruptedException
    {
        SetupVetoPower veto = (SetupVetoPower)ServerPluginManager.getInstance().get( VetoPower.class ).stream()
                                                                 .filter( power -> power instanceof SetupVetoPower ).findFirst().get();
        for( int i = 0; i < 300 && !veto.isFinished(); i++ )
        {
            Thread.sleep( 100 );
        }
        assertTrue( veto.isFinished(), "the setup is finished" );
    }
}
