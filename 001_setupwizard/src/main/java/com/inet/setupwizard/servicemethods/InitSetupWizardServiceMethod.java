package com.inet.setupwizard.servicemethods;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.PostExecutionInfos;
import com.inet.setupwizard.execution.SetupStepsExecutor;
import com.inet.setupwizard.execution.StepExecutionWarningsImpl;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Initializes the setup wizard. Checks whether the execution has started or there are pending tasks. Validates the
 * {@link UUIDRequestData} from the client. Collects the {@link InitSetupWizardResponse.StepInfo} of all active steps,
 * validates their configuration and sends the result to the client.
 *
 */
public class InitSetupWizardServiceMethod extends UUIDValidatingServiceMethod<UUIDRequestData, InitSetupWizardResponse>
{

    private StepsRepository repository;

    private SetupStepsExecutor executor;

    private SetupUuidProvider uuidProvider;

    /**
     * @param executor must not be {@code null}.
     * @param repository with setup steps, must not be {@code null}.
     * @param uuidProvider provides the path of the uuid file.
     * @param ctrl contains the {@link ExecutionChain} with step information, must not be {@code null}.
     */
    public InitSetupWizardServiceMethod( SetupStepsExecutor executor, StepsRepository repository,
                                         SetupUuidProvider uuidProvider, ExecutionChainCtrl ctrl )
    {
        // super stores ctrl before the null check below, but a null ctrl still ends construction
        // with an exception.
        super( ctrl );
        this.uuidProvider = uuidProvider;
        if( executor == null )
        {
            throw new IllegalArgumentException( "executor must not be null" );
        }
        if( repository == null )
        {
            throw new IllegalArgumentException( "repository must not be null" );
        }
        if( ctrl == null )
        {
            throw new IllegalArgumentException( "chainCtrl must not be null" );
        }
        this.executor = executor;
        this.repository = repository;
    }

    /**
     * Checks whether the execution has started and the given {@link UUIDRequestData} is valid. Returns the result as
     * {@link InitSetupWizardResponse}.
     *
     * @param request from client
     * @param response to client
     * @param requestData the {@link UUIDRequestData} of the client
     * @return {@link InitSetupWizardResponse}, with the given data and the {@link InitSetupWizardResponse.StepInfo} of
     *         all active {@link SetupStep}s
     * @throws IOException if the {@link ExecutionChainCtrl} could not be accessed
     */
    public InitSetupWizardResponse initialize( HttpServletRequest request, HttpServletResponse response,
                                               UUIDRequestData requestData )
        throws IOException
    {
        // Checked before the UUID. Once an execution exists, every client, authorized or not, gets
        // the short response below.
        boolean isExecutionAlreadyStarted = executor.hasExecution();
        String applicationName =
            ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();
        if( isExecutionAlreadyStarted )
        {
            // Reports pending tasks and a valid UUID without checking either, and sends no steps
            // and no post-execution infos.
            return new InitSetupWizardResponse( isExecutionAlreadyStarted, true, true, new ArrayList<>(),
                                                applicationName, null, false );
        }
        boolean isUUIDValid = isAuthorized( requestData );
        SetupWizardPlugin.LOGGER.info( String.format( "Given UUID for Setup Wizard is %s",
                                                      isUUIDValid ? "valid" : "invalid" ) );

        List<SetupStep<?>> pendingSteps = chainCtrl.getAllActiveSteps( true );
        boolean isPendingTasks = !pendingSteps.isEmpty();

        // Collected before the UUID check, so unauthorized clients also receive the post-execution
        // messages.
        Set<StepExecutionWarningsImpl.Entry> postExecutionInfos = collectPostExecutionInfos();
        if( !isUUIDValid )
        {
            // unauthorized clients get no step infos
            InitSetupWizardResponse initSetupWizardResponse =
                new InitSetupWizardResponse( isExecutionAlreadyStarted, isPendingTasks, isUUIDValid, new ArrayList<>(),
                                             applicationName, postExecutionInfos, false );
            // Unauthorized clients get the UUID file path but no steps, no proxy flag and no
            // server URL.
            initSetupWizardResponse.setCurrentWorkingDir( uuidProvider.getUuidFilePath() );
            return initSetupWizardResponse;
        }

        List<InitSetupWizardResponse.StepInfo> steps = toStepInfos( pendingSteps );
        // Nothing is added to this storage in this class. Each migration check therefore updates
        // its step against an empty storage, not the one built by toStepInfos.
        StepConfigurationStorage storage = new StepConfigurationStorage();

        // The conditions short-circuit in order. Configurations are updated for the migration
        // check only if the migration is unacknowledged and no step has a template. With no
        // pending steps, allMatch is true but anyMatch is false, so the result is false.
        boolean onlyWithMigration =
            !chainCtrl.getCURRENT().performIrreversibleMigrationAcknowledged()
                            && pendingSteps.stream().allMatch( s -> !s.hasTemplate() )
                            && pendingSteps.stream().anyMatch( s -> willPerformMigration( s, storage ) );

        InitSetupWizardResponse initSetupWizardResponse = new InitSetupWizardResponse( isExecutionAlreadyStarted,
                                                                                       isPendingTasks, isUUIDValid,
                                                                                       steps, applicationName,
                                                                                       postExecutionInfos,
                                                                                       onlyWithMigration );

        // Set after construction because the constructor always sets false.
        initSetupWizardResponse.setUsingProxy( isAccessedViaProxy( request ) );
        SetupWizardPlugin.LOGGER.info( String.format( "Accessing setup via Proxy: %s",
                                                      initSetupWizardResponse.isUsingProxy() ? "TRUE" : "FALSE" ) );
        initSetupWizardResponse.setServerURL( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SERVER_URL.getKey() ) );
        return initSetupWizardResponse;
    }

    /**
     * Updates the step's configuration only to ask whether executing it would migrate
     * irreversibly. The result is logged, not stored.
     */
    private <T extends StepConfiguration> boolean willPerformMigration( SetupStep<T> s,
                                                                        StepConfigurationStorage storage )
    {
        T config = s.updateConfiguration( storage, repository, null, null );
        boolean performIrreversibleMigration = s.willPerformIrreversibleMigration( config );
        if( performIrreversibleMigration )
        {
            SetupWizardPlugin.LOGGER.info( String.format( "[confirm migration] step %s will perform migration", s.stepKey().toString() ) );
        }
        return performIrreversibleMigration;
    }

    /**
     * Very basic check if the client is accessing the server via proxy or reverse proxy.
     * 
     * @param request from client
     * @return true if the URL of the wrapped request differs from the URL of the innermost request
     */
    private boolean isAccessedViaProxy( HttpServletRequest request )
    {
        // Walks the wrapper chain to the innermost request, stopping early if a wrapper has no
        // inner request.
        HttpServletRequest unwrappedRequest = request;
        while( unwrappedRequest instanceof HttpServletRequestWrapper
            && ( (HttpServletRequestWrapper)unwrappedRequest ).getRequest() != null )
        {
            unwrappedRequest = (HttpServletRequest)( (HttpServletRequestWrapper)unwrappedRequest ).getRequest();
        }
        String requestURL = stripDefaultPort( request.getRequestURL().toString() );
        String unwrappedRequestURL = stripDefaultPort( unwrappedRequest.getRequestURL().toString() );
        return !requestURL.equals( unwrappedRequestURL );
    }

    /**
     * Strip the default port to avoid false detection of a proxy.
     * 
     * @param url to modify
     * @return url modified
     */
    private String stripDefaultPort( String url )
    {
        String portDefaultHttp = ":80";
        int index = url.indexOf( portDefaultHttp );
        if( index > 0 )
        {
            return url.substring( 0, index ) + url.substring( index + portDefaultHttp.length() );
        }
        String portDefaultHttps = ":443";
        index = url.indexOf( portDefaultHttps );
        if( index > 0 )
        {
            return url.substring( 0, index ) + url.substring( index + portDefaultHttps.length() );
        }
        return url;
    }

    @Override
    public String getMethodName()
    {
        return "initSetupWizard";
    }

    public short getMethodType()
    {
        return 1;
    }

    private List<InitSetupWizardResponse.StepInfo> toStepInfos( List<SetupStep<?>> steps )
    {
        // One storage is shared by all steps in list order, so each step's updateConfiguration
        // receives the configurations of the steps before it.
        StepConfigurationStorage storage = new StepConfigurationStorage();
        return steps.stream().map( step -> toStepInfo( storage, step ) ).collect( Collectors.toList() );
    }

    private <T extends StepConfiguration> InitSetupWizardResponse.StepInfo toStepInfo( StepConfigurationStorage storage, SetupStep<T> step )
    {
        T configuration = step.updateConfiguration( storage, repository, null, null );
        // The entry is fetched after adding so the problems and the info message below are stored
        // on it.
        storage.add( step.stepKey(), configuration );
        StepConfigurationStorage.StepConfigurationStorageEntry storageEntry = storage.get( step.stepKey() );

        // complete step configuration with problem information
        SetupStepProblems problems = step.findProblemsWithConfig( configuration );
        // A null result becomes an empty problems object, so the client always receives one.
        if( problems == null )
        {
            problems = new SetupStepProblems();
        }
        storageEntry.setStepConfiguration( configuration );
        storageEntry.setProblems( problems );
        storageEntry.setExecutionInfoMessage( step.getExecutionInfoMessage( configuration ) );

        boolean hasTemplate = step.hasTemplate();
        return new InitSetupWizardResponse.StepInfo( step.stepKey().toString(), step.getStepDisplayName(), storageEntry, hasTemplate );
    }

    /**
     * Collects the post execution information messages of the current execution chain.
     *
     * @return the set with the post execution information message entries, or an empty set if there are none
     * @throws IOException if the current execution chain cannot be accessed
     */
    private Set<StepExecutionWarningsImpl.Entry> collectPostExecutionInfos() throws IOException
    {
        PostExecutionInfos postExecutionInfos = chainCtrl.getCURRENT().getPostExecutionInfos();
        if( postExecutionInfos == null )
        {
            return Collections.emptySet();
        }
        // Copied into a new set, so duplicate messages collapse and the chain's collection is not
        // shared.
        return new HashSet<>( postExecutionInfos.getMessages() );
    }

    public InitSetupWizardResponse emptyResponse( HttpServletRequest request, HttpServletResponse response,
                                                  UUIDRequestData requestData )
        throws IOException
    {
        return null;
    }

    @Override
    public InitSetupWizardResponse processRequest( HttpServletRequest request, HttpServletResponse response, UUIDRequestData requestData )
        throws IOException
    {
        return emptyResponse( request, response, requestData );
    }

    /**
     * Handles invalid UUIDs itself, so no authorization is required here.
     */
    @Override
    public InitSetupWizardResponse handleRequest( HttpServletRequest request, HttpServletResponse response, UUIDRequestData requestData )
        throws IOException
    {
        // Replaces the inherited 403 handling. initialize answers unauthorized clients with a
        // reduced response instead.
        return initialize( request, response, requestData );
    }

}
