package com.inet.setupwizard.servicemethods;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.ServerUrlProvider;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.PostExecutionInfos;
import com.inet.setupwizard.execution.StepExecutionWarningsImpl;
import com.inet.setupwizard.execution.StepExecutor;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Service to initialize the setup wizard
 */
public class InitSetupWizardService extends ServiceMethod2 {

  private StepExecutor executor;
  private StepsRepository repository;
  private ExecutionChainCtrl chainCtrl;
  private WebConfigUuidSource webConfig;

  /**
   * Configure the request service with the needed instances
   *
   * @param executor            the used {@link StepExecutor}
   * @param repository          the used {@link StepsRepository}
   * @param webConfigUuidSource source to retrieve the UUID
   * @param chainCtrl           the control for the execution chain of the steps
   */
  public InitSetupWizardService( StepExecutor executor, StepsRepository repository, WebConfigUuidSource webConfigUuidSource, ExecutionChainCtrl chainCtrl ) {
    // Java requires the super call first, so the superclass receives chainCtrl before the null
    // checks below run.
    super( chainCtrl );
    this.webConfig = webConfigUuidSource;
    if( executor == null ) {
      throw new IllegalArgumentException( "executor must not be null" );
    }
    if( repository == null ) {
      throw new IllegalArgumentException( "repository must not be null" );
    }
    if( chainCtrl == null ) {
      throw new IllegalArgumentException( "chainCtrl must not be null" );
    }
    this.chainCtrl = chainCtrl;
    this.executor = executor;
    this.repository = repository;
  }

  @Override
  public Object invoke( final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final Object data ) throws IOException {
    // data must be a UUIDRequestData, otherwise the cast throws ClassCastException.
    return buildInitResponse( httpRequest, httpResponse, (UUIDRequestData)data );
  }

  /**
   * Build the response if the given request with its data is valid
   *
   * @param httpRequest  an optional {@link HttpServletRequest}
   * @param httpResponse an optional {@link HttpServletResponse}
   * @param data         the sent data to be verified
   * @return the build response with all necessary information
   * @throws IOException a problem occurred during the IO process
   */
  public InitSetupWizardResponse buildInitResponse( HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final UUIDRequestData data )
    throws IOException {
    boolean uuidValid = isValidUUID( data );
    // data must not be null; getUuid() is called on it unconditionally.
    SetupWizardPlugin.LOGGER.info( String.format( "Given UUID (%s) for Setup Wizard is %s", data.getUuid(), uuidValid ? "valid" : "invalid" ) );
    boolean applied = executor.isApplied();
    String applicationName = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();
    List<SetupStep<?>> activeSteps = chainCtrl.getAllActiveSteps( true );
    // Once applied, the response ignores the UUID result: both validity flags are true, there are
    // no steps or messages, and no migration confirmation is asked for.
    if( applied ) {
      return new InitSetupWizardResponse( applied, true, true, new ArrayList<InitSetupWizardResponse.StepInfo>(), applicationName, null, false );
    }

    List<InitSetupWizardResponse.StepInfo> steps = toStepInfos( activeSteps );
    // stepsValid is taken before the reset below, so an invalid UUID yields stepsValid true with
    // an empty step list.
    boolean stepsValid = !steps.isEmpty();
    // Reset the steps, if there are none or the UUID is invalid
    if( !(stepsValid && uuidValid) ) {
      steps = new ArrayList<>();
    }

    StepConfigurationStorage storage = new StepConfigurationStorage();
    // Confirmation is asked for only if it was not yet acknowledged, no active step has a
    // template, and at least one step would migrate irreversibly. With no active steps allMatch is
    // true but anyMatch is false, so none is needed. The streams run only when not yet
    // acknowledged.
    boolean needsIrreversibleMigrationConfirmation = !chainCtrl.getCURRENT().performIrreversibleMigrationAcknowledged();
    needsIrreversibleMigrationConfirmation = needsIrreversibleMigrationConfirmation &&
      activeSteps.stream().allMatch( step -> !step.hasTemplate() ) &&
      activeSteps.stream().anyMatch( step -> willMigrateIrreversibly( step, storage ) );


    List<StepExecutionWarningsImpl.Entry> postExecutionMessages = getPostExecutionMessages();
    InitSetupWizardResponse result =
      new InitSetupWizardResponse( applied, stepsValid, uuidValid, steps, applicationName, postExecutionMessages, needsIrreversibleMigrationConfirmation );
    result.setUsingProxy( isUsingProxy( httpRequest ) );
    SetupWizardPlugin.LOGGER.info(
      String.format( "Accessing setup via Proxy: %s", result.isUsingProxy() ? "TRUE" : "FALSE" ) );

    // The config path is only added when the UUID check failed.
    if( !uuidValid ) {
      result.setCurrentWorkingDir( webConfig.getWebConfigPath() );
    }

    List<ServerUrlProvider> providers = ServerPluginManager.getInstance().get( ServerUrlProvider.class );
    // With zero or several providers the server URL stays unset; only a single unambiguous
    // provider is used.
    if( providers.size() == 1 ) {
      result.setServerURL( providers.get( 0 ).serverURL() );
    }

    return result;
  }

  private <T extends StepConfiguration> boolean willMigrateIrreversibly( SetupStep<T> step, StepConfigurationStorage storage ) {
    return step.willPerformIrreversibleMigration( step.updateConfiguration( storage, repository, null, null ) );
  }

  /**
   * Check whether we are currently using a proxy.
   * We travel through servlet request wrappers to find the real servlet request before proxying and test if they are
   * identical with the re-constructed URL.
   * @param httpRequest the request to check
   * @return true, if we are using a proxy.
   */
  private boolean isUsingProxy( HttpServletRequest httpRequest ) {
    HttpServletRequest tmpRequest = httpRequest;
    // Unwrap to the innermost request, stopping when a wrapper has no inner request. Each inner
    // request is assumed to be an HttpServletRequest.
    while( tmpRequest instanceof HttpServletRequestWrapper && ((HttpServletRequestWrapper)tmpRequest).getRequest() != null ) {
      tmpRequest = (HttpServletRequest)((HttpServletRequestWrapper)tmpRequest).getRequest();
    }

    return !stripDefaultPort( httpRequest.getRequestURL().toString() ).equals( stripDefaultPort( tmpRequest.getRequestURL().toString() ) );
  }

  /**
   * Strip the standard ports 80 and 443 if present, just skip otherwise
   */
  private String stripDefaultPort( String url ) {
    {
      String portDefaultHttp = ":80";
      int index = url.indexOf( portDefaultHttp );
      if( index > 0 ) {
        return url.substring( 0, index ) + url.substring( index + portDefaultHttp.length() );
      }
    }
    {
      String portDefaultHttps = ":443";
      int index = url.indexOf( portDefaultHttps );
      if( index > 0 ) {
        return url.substring( 0, index ) + url.substring( index + portDefaultHttps.length() );
      }
    }
    return url;
  }

  @Override
  public String getMethodName() {
    return "initSetupWizard";
  }

  public short getMethodType() {
    return 1;
  }

  /**
   * Transform the given step information to their corresponding {@link com.inet.setupwizard.servicemethods.InitSetupWizardResponse.StepInfo}
   * wrapper objects
   *
   * @param list the steps to transform
   * @return the transformed steps in the same order
   */
  private List<InitSetupWizardResponse.StepInfo> toStepInfos( List<SetupStep<?>> list ) {
    // One storage is shared by all steps in list order, so entries of earlier steps are already
    // present when later steps update their configuration.
    StepConfigurationStorage tmpStorage = new StepConfigurationStorage();
    return list.stream().map( ( SetupStep<?> step ) -> toStepInfo( tmpStorage, step ) ).collect( Collectors.toList() );
  }

  /**
   * Wrap the step information with its configuration and problems as a {@link com.inet.setupwizard.servicemethods.InitSetupWizardResponse.StepInfo}
   *
   * @param storage the storage to use
   * @param step    the {@link SetupStep} which provides the step information
   * @param <T>     the type of the step configuration
   * @return the wrapped information of the given step
   */
  private <T extends StepConfiguration> InitSetupWizardResponse.StepInfo toStepInfo( StepConfigurationStorage storage, SetupStep<T> step ) {
    T stepConfiguration = step.updateConfiguration( storage, repository, null, null );
    storage.add( step.stepKey(), stepConfiguration );
    // The entry is read back from the storage so that problems and the info message are attached
    // to the stored entry.
    StepConfigurationStorage.StepConfigurationStorageEntry entry = storage.get( step.stepKey() );
    SetupStepProblems problems = step.findProblemsWithConfig( stepConfiguration );
    // A null result is replaced by an empty SetupStepProblems so every step info carries a
    // problems object.
    if( problems == null ) {
      problems = new SetupStepProblems();
    }
    entry.setStepConfiguration( stepConfiguration );
    entry.setProblems( problems );
    entry.setExecutionInfoMessage( step.getExecutionInfoMessage( stepConfiguration ) );
    // A step counts as modifiable exactly when it has a template.
    boolean isModifyable = step.hasTemplate();
    return new InitSetupWizardResponse.StepInfo( step.stepKey().toString(), step.getStepDisplayName(), entry, isModifyable );
  }

  private List<StepExecutionWarningsImpl.Entry> getPostExecutionMessages() throws IOException {
    PostExecutionInfos postExecutionInfos = chainCtrl.getCURRENT().getPostExecutionInfos();
    // Missing post-execution infos are reported as an empty list, never null.
    if( postExecutionInfos == null ) {
      return new ArrayList<>();
    }
    return postExecutionInfos.getMessages();
  }

  @Override
  public InitSetupWizardResponse handleEmptyRequest( HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final UUIDRequestData data )
    throws IOException {
    return buildEmptyInitResponse( httpRequest, httpResponse, data );
  }

  public InitSetupWizardResponse buildEmptyInitResponse( HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final UUIDRequestData data ) throws IOException {
    // An empty request always yields a null response.
    return null;
  }

  @Override
  public Object handleRequest( HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final UUIDRequestData data )
    throws IOException {
    return buildInitResponse( httpRequest, httpResponse, data );
  }
}
