package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
     * Sets the host's settings for the next start: its data folder, its loaded plug-ins and a free port.
     * @param dataDir the data folder
     * @param plugins the ids of the loaded host plug-ins, comma-separated
     */
    static void hostSettings( String dataDir, String plugins )
    {
        System.setProperty( "host.dataDir", dataDir );
        System.setProperty( "host.plugins", plugins );
        System.setProperty( "host.port", "0" );
    }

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

    /**
     * Starts the execution of the given steps with empty configurations and follows it as the page does.
     * @param server the started host
     * @param uuid the setup UUID
     * @param stepKeys the keys of the steps to execute
     * @return the last progress: currentStep -2 when done, -3 with the failure details when failed
     * @throws Exception if a call fails
     */
    static JsonObject execute( Server server, String uuid, String... stepKeys ) throws Exception
    {
        post( server, "startExecution", "{\"uuid\":\"" + uuid + "\",\"storage\":" + storage( stepKeys ) + "}" );
        return waitForEnd( server, uuid );
    }

    /**
     * Polls waitForNextStepExecution as the page does until the execution ended.
     * @param server the started host
     * @param uuid the setup UUID
     * @return the last progress
     * @throws Exception if a call fails
     */
    static JsonObject waitForEnd( Server server, String uuid ) throws Exception
    {
        JsonObject progress = JsonParser.parseString( "{\"currentStep\":-1,\"progressAsPercentage\":-1}" ).getAsJsonObject();
        while( progress.get( "currentStep" ).getAsInt() >= -1 )
        {
            progress = JsonParser.parseString( post( server, "waitForNextStepExecution", "{\"uuid\":\"" + uuid + "\",\"currentStep\":"
                            + progress.get( "currentStep" ) + ",\"currentStepProgressAsPercentage\":" + progress.get( "progressAsPercentage" ) + "}" ) )
                            .getAsJsonObject();
        }
        return progress;
    }

    /**
     * @param stepKeys the keys of steps with empty configurations
     * @return the JSON of a storage with these steps
     */
    static String storage( String... stepKeys )
    {
        StringBuilder entries = new StringBuilder();
        for( String key : stepKeys )
        {
            entries.append( entries.length() == 0 ? "" : "," ).append( "{\"stepKey\":\"" ).append( key ).append( "\",\"jsonData\":\"{}\"}" );
        }
        return "{\"configs\":[" + entries + "]}";
    }
}
