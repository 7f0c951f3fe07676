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
import com.inet.setupwizard.api.StepConfigurationStorage.StepConfigurationStorageEntry;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.ExecutionManager;
import com.inet.setupwizard.execution.PostExecutionInfos;
import com.inet.setupwizard.execution.StepExecutionWarningsImpl;
import com.inet.setupwizard.execution.StepExecutionWarningsImpl.Entry;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.servicemethods.InitSetupWizardResponse.StepInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates a new wizard structure, based on the supplied execution steps.
 */
public class InitSetupWizardMethod extends SetupServiceMethod
{

    private StepsRepository repository;

    private ExecutionManager executor;

    private ExecutionChainCtrl chainCtrl;

    private WebConfigUuidSource uuidSource;

    /**
     * @param executor
     *            {@link ExecutionManager}, must not be null
     * @param repository
     *            {@link StepsRepository}, must not be null
     * @param uuidSource
     *            the uuid source
     * @param chainCtrl the {@link ExecutionChainCtrl}
     */
    public InitSetupWizardMethod( ExecutionManager executor, StepsRepository repository, WebConfigUuidSource uuidSource,
            ExecutionChainCtrl chainCtrl )
    {
        // The super call must come first, so SetupServiceMethod receives chainCtrl before the null
        // check below.
        super( chainCtrl );
        // uuidSource is not null-checked. It is used only when the given UUID is invalid.
        this.uuidSource = uuidSource;
        if( executor == null )
        {
            throw new IllegalArgumentException( "executor must not be null" );
        }
        if( repository == null )
        {
            throw new IllegalArgumentException( "repository must not be null" );
        }

        if( chainCtrl == null )
        {
            throw new IllegalArgumentException( "chainCtrl must not be null" );
        }
        this.chainCtrl = chainCtrl;
        this.executor = executor;
        this.repository = repository;
    }

    /**
     * Build a structure based on the given uuid
     *
     * @param request
     *            the http request
     * @param response
     *            the http response
     * @param requestData
     *            the request data
     * @return an {@link InitSetupWizardResponse} instance, never null
     * @throws IOException
     */
    public InitSetupWizardResponse buildInitResponse( HttpServletRequest request, HttpServletResponse response, UUIDRequestData requestData ) throws IOException
    {
        boolean uuidValid = isValidUuid( requestData );
        SetupWizardPlugin.LOGGER.info( String.format( "Given UUID (%s) for Setup Wizard is %s", requestData.getUuid(), uuidValid ? "valid" : "invalid" ) );

        // if the setup was already executed, the method will return that the job was completed.
        boolean complete = executor.isCompleted();

        String applicationName = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();

        // These steps are fetched before the completion check but are only used when setup is not
        // complete.
        List<SetupStep<?>> activeSteps = chainCtrl.getAllActiveSteps( true );

        if( complete )
        {
            // if setup is complete, call the constructor with specific parameters - readonly is true, that means, the
            // whole SetupWizard page is blocked
            return new InitSetupWizardResponse( complete, true, true, new ArrayList<>(), applicationName, null, false );
        }

        // build steps as normal, then return them in the response
        List<StepInfo> steps = buildStepInfos( activeSteps );

        // One StepInfo per active step, so readonly is true exactly when at least one step is
        // active.
        boolean readonly = !steps.isEmpty();

        // if there is at least one step and the correct UUID was specified, return a nonempty list with the steps
        List<StepInfo> initialSteps = readonly && uuidValid ? steps : new ArrayList<>();

        // check if needs irreversible migration process
        StepConfigurationStorage storage = new StepConfigurationStorage();
        // migration flag is determined by the acknowledgement state and the migration steps
        boolean needsMigration = !chainCtrl.getCURRENT().performIrreversibleMigrationAcknowledged()
            && activeSteps.stream().allMatch( step -> !step.hasTemplate() )
            && activeSteps.stream().anyMatch( step -> performsMigration( step, storage ) );

        // The messages come from a previous execution, or an empty list when none exist.
        List<Entry> oldMessages = getPostExecutionMessages();
        InitSetupWizardResponse resp = new InitSetupWizardResponse( complete, readonly, uuidValid, initialSteps, applicationName, oldMessages, needsMigration );
        resp.setUsingProxy( isUsingProxy( request ) );
        SetupWizardPlugin.LOGGER.info( String.format( "Accessing setup via Proxy: " + (resp.isUsingProxy() ? "TRUE" : "FALSE" ) ));

        // if the given uuid was incorrect then we return the path, so the user can look up the correct one and retry
        if( !uuidValid )
        {
            // An IOException from resolving the path propagates to the caller.
            resp.setCurrentWorkingDir( uuidSource.getWebConfigPath() );
        }

        resp.setServerURL( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SERVER_URL.getKey() ) );
        return resp;
    }

    /**
     * To determine if the step would perform irreversible migrations the specific config must be loaded. We assume
     * that the default setting exists within the config storage.
     *
     * @param step
     *            the step
     * @param storage
     *            storage with default configurations
     * @param <T>
     *            type of the config
     * @return {@code true}, if this step would perform an irreversible migration
     */
    private <T extends StepConfiguration> boolean performsMigration( SetupStep<T> step, StepConfigurationStorage storage )
    {
        // This is the same configuration derivation as buildStepInfo, with the last two arguments
        // null.
        return step.willPerformIrreversibleMigration( step.updateConfiguration( storage, repository, null, null ) );
    }

    private boolean isUsingProxy( HttpServletRequest request )
    {
        HttpServletRequest orgRequest = request;
        // The loop stops at a null inner request, so the cast below never sees null.
        while( orgRequest instanceof HttpServletRequestWrapper && ( (HttpServletRequestWrapper)orgRequest ).getRequest() != null )
        {
            // The cast throws ClassCastException if the inner request is not an
            // HttpServletRequest.
            orgRequest = (HttpServletRequest)( (HttpServletRequestWrapper)orgRequest ).getRequest();
        }
        return !stripDefaultPort( request.getRequestURL().toString() ).equals( stripDefaultPort( orgRequest.getRequestURL().toString() ) );
    }

    private String stripDefaultPort( String url )
    {
        int pos = url.indexOf( ":80" );
        if( pos > 0 )
        {
            return url.substring( 0, pos ) + url.substring( pos + 3 );
        }
        pos = url.indexOf( ":443" );
        if( pos > 0 )
        {
            return url.substring( 0, pos ) + url.substring( pos + 4 );
        }
        return url;
    }

    @Override
    public String getMethodName()
    {
        return "initSetupWizard";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    private List<StepInfo> buildStepInfos( List<SetupStep<?>> activeSteps )
    {
        StepConfigurationStorage storage = new StepConfigurationStorage();
        // One storage is shared across the stream, so each step sees the configurations added by
        // earlier steps. The order of activeSteps therefore matters.
        return activeSteps.stream().map( step -> buildStepInfo( storage, step ) ).collect(Collectors.toList());
    }

    /**
     * Helper method to allow suppressing "unchecked call" warnings. It allows feeding an instance of SetupStep without
     * worrying about which generic type to give it. This is possible since we do not care what the generic type is
     * (especially since it cannot be a wildcard).
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private <T extends StepConfiguration> StepInfo buildStepInfo( StepConfigurationStorage storage, SetupStep<T> step )
    {
        StepConfiguration configuration = step.updateConfiguration( storage, repository, null, null );
        // Adding before get guarantees the entry lookup below finds this step.
        storage.add( step.stepKey(), configuration ); // add for possible following steps

        StepConfigurationStorageEntry entry = storage.get( step.stepKey() );

        // The raw cast is needed because configuration is typed StepConfiguration rather than T.
        SetupStepProblems problems = ( (SetupStep)step ).findProblemsWithConfig( configuration );
        // Substituting an empty problems object means the client always receives a problems
        // object.
        if( problems == null )
        {
            problems = new SetupStepProblems();
        }

        entry.setStepConfiguration( configuration );
        entry.setProblems( problems );
        entry.setExecutionInfoMessage( ( (SetupStep)step ).getExecutionInfoMessage( configuration ) );
        boolean hasTemplate = step.hasTemplate();

        return new StepInfo( step.stepKey().toString(), step.getStepDisplayName(), entry, hasTemplate );

    }

    /**
     * Get the messages of a previous execution of the wizard.
     * <p>
     * Returns an empty list if there are no post execution infos.
     *
     * @return a list of {@link StepExecutionWarningsImpl.Entry}
     */
    private List<Entry> getPostExecutionMessages() throws IOException
    {
        PostExecutionInfos postExecutionInfos = chainCtrl.getCURRENT().getPostExecutionInfos();
        if( postExecutionInfos == null )
        {
            return new ArrayList<>();
        }
        return postExecutionInfos.getMessages();
    }

    public InitSetupWizardResponse handleNone( HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                               UUIDRequestData requestData ) throws IOException
    {
        // Always returns null.
        return null;
    }

    @Override
    public Object handle( HttpServletRequest request, HttpServletResponse response,
                          UUIDRequestData requestData ) throws IOException
    {
        // Returns null. Only handleInit and invoke build an init response.
        return handleNone( request, response, requestData );
    }

    @Override
    public Object handleInit( HttpServletRequest request, HttpServletResponse response,
                              UUIDRequestData requestData ) throws IOException
    {
        return buildInitResponse( request, response, requestData );
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object object ) throws IOException
    {
        // Bypasses handle and handleInit and always builds the init response. The cast throws
        // ClassCastException for other payload types.
        return buildInitResponse( request, response, (UUIDRequestData)object );
    }
}
