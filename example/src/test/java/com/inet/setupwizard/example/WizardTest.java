package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web wizard at /setup in production mode, as the page's scripts use it, with the app-data step pending.
 */
public class WizardTest
{
    private static final CountDownLatch RELEASE = new CountDownLatch( 1 );

    private static Server server;

    private static Path uuidFile;

    @BeforeAll
    static void start() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-wizard" );
        // a file can't hold the app data: the app-data step is pending and keeps the steps from running by themselves
        Files.writeString( data.resolve( "configuration.properties" ), "appDataPath=" + Files.createFile( data.resolve( "file" ) ) + "\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        System.setProperty( "host.production", "true" );
        uuidFile = data.resolve( "persistence/setup/Setup_UUID.txt" );
        TestStep.register( "runStep", false, false );
        register( new TestStep( "failStep", false, false )
        {
            @Override
            public void execute( EmptyStepConfig config, Map<String, String> parameters ) throws StepExecutionException
            {
                throw new StepExecutionException( "broken on purpose" );
            }
        } );
        register( new TestStep( "blockStep", false, false )
        {
            @Override
            public void execute( EmptyStepConfig config, Map<String, String> parameters )
            {
                try
                {
                    RELEASE.await();
                }
                catch( InterruptedException e )
                {
                    throw new IllegalStateException( e );
                }
            }
        } );
        server = ExampleHost.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        RELEASE.countDown();
        server.stop();
    }

    @Test
    public void pageRendersWithItsScriptsAndTexts() throws Exception
    {
        assertTrue( get( "/setup" ).contains( "setupWizardCore.js" ) );
        String core = get( "/setup/setupWizardCore.js" );
        assertTrue( core.contains( "angular.module( 'setupWizard'" ), core );
        assertTrue( core.contains( "\"uuidTitle\":\"Setup UUID\"" ) );
        assertTrue( core.contains( "checkAppDataWritableCtrl" ), "the controller of the step's page" );
        assertTrue( get( "/setup/lib/angular.min.js" ).contains( "AngularJS v1.8" ) );
    }

    @Test
    public void initSetupWizardShowsTheUuidFileForAWrongUuidAndTheStepsForTheRightOne() throws Exception
    {
        JsonObject wrong = call( "initSetupWizard", "{\"uuid\":\"wrong\"}" );
        assertFalse( wrong.get( "hasValidUUID" ).getAsBoolean() );
        assertEquals( uuidFile.toString(), wrong.get( "currentWorkingDir" ).getAsString() );
        assertEquals( 0, wrong.getAsJsonArray( "allSetupSteps" ).size() );

        String steps = call( "initSetupWizard", uuidRequest( "" ) ).getAsJsonArray( "allSetupSteps" ).toString();
        assertTrue( steps.contains( "\"stepKey\":\"checkAppDataWritable\"" ) && steps.contains( "\"hasTemplate\":true" ), steps );
        assertTrue( steps.contains( "\"stepKey\":\"failStep\"" ), steps );
        assertTrue( get( "/setup/getStepTemplate?key=checkAppDataWritable" ).contains( "ng-controller=\"checkAppDataWritableCtrl\"" ) );
        assertEquals( 500, send( "/setup/getStepTemplate?key=unknownStep", null ).statusCode() );
    }

    @Test
    public void validateAllAnswersTheProblemsOfAnInvalidConfigurationAndNoneForAValidOne() throws Exception
    {
        JsonObject invalid = call( "validateAll", uuidRequest( ",\"storage\":" + appDataStorage( true ) ) );
        assertTrue( invalid.get( "hasErrors" ).getAsBoolean() );
        assertTrue( invalid.toString().contains( "is not writable" ), invalid.toString() );

        JsonObject valid = call( "validateAll", uuidRequest( ",\"storage\":" + appDataStorage( false ) ) );
        assertFalse( valid.get( "hasErrors" ).getAsBoolean(), valid.toString() );
        assertEquals( 403, send( "/setup/validateAll", "{\"uuid\":\"wrong\",\"storage\":" + appDataStorage( true ) + "}" ).statusCode() );
    }

    @Test
    public void executionReportsProgressToTheEndTheFailureDetailsAndRefusesASecondStart() throws Exception
    {
        assertEquals( -2, SetupCalls.execute( server, uuid(), "runStep" ).get( "currentStep" ).getAsInt() );

        JsonObject failure = SetupCalls.execute( server, uuid(), "failStep" ).getAsJsonObject( "failureInfo" );
        assertEquals( "broken on purpose", failure.get( "failureExceptionMessage" ).getAsString() );
        assertTrue( failure.get( "failureTrace" ).getAsString().contains( StepExecutionException.class.getName() ) );
        assertTrue( Files.readString( Path.of( failure.get( "setupLogfilePath" ).getAsString() ) ).contains( "broken on purpose" ) );

        assertEquals( 1, call( "startExecution", uuidRequest( ",\"storage\":" + SetupCalls.storage( "blockStep" ) ) ).get( "totalStepCount" ).getAsInt() );
        // the running execution is not started again
        assertEquals( 1, call( "startExecution", uuidRequest( ",\"storage\":" + SetupCalls.storage( "runStep", "failStep" ) ) ).get( "totalStepCount" ).getAsInt() );
        assertTrue( call( "initSetupWizard", uuidRequest( "" ) ).get( "isExecutionAlreadyStarted" ).getAsBoolean() );
        RELEASE.countDown();
        assertEquals( -2, SetupCalls.waitForEnd( server, uuid() ).get( "currentStep" ).getAsInt() );
    }

    private static void register( TestStep step )
    {
        ServerPluginManager.getInstance().register( SetupStep.class, step );
    }

    private static String appDataStorage( boolean notWritable )
    {
        return "{\"configs\":[{\"stepKey\":\"checkAppDataWritable\",\"jsonData\":\"{\\\"appDataNotWritable\\\":" + notWritable + "}\"}]}";
    }

    private static String uuidRequest( String moreFields ) throws Exception
    {
        return "{\"uuid\":\"" + uuid() + "\"" + moreFields + "}";
    }

    private static String uuid() throws Exception
    {
        return Files.readString( uuidFile ).trim();
    }

    private static JsonObject call( String methodName, String json ) throws Exception
    {
        HttpResponse<String> response = send( "/setup/" + methodName, json );
        assertEquals( 200, response.statusCode(), response.body() );
        return JsonParser.parseString( response.body() ).getAsJsonObject();
    }

    private static String get( String path ) throws Exception
    {
        return send( path, null ).body();
    }

    private static HttpResponse<String> send( String path, String json ) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( server.getURI().resolve( path ).toString() ) );
        if( json != null )
        {
            request.POST( HttpRequest.BodyPublishers.ofString( json ) );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }
}
