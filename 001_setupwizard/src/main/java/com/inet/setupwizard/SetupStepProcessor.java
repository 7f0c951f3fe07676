/*
 * Validates setup step configurations held in a StepConfigurationStorage against the step
 * definitions in a StepsRepository, and writes configurations, problems and info messages back
 * into the storage entries. processStep handles a single changed step. If that step has no errors,
 * every later step may recompute its configuration, and the steps whose hash changed are reported.
 * validateAllSteps checks every entry and can also flag irreversible migrations. Configurations
 * are stored as JSON, so each read yields a new object that must be written back for changes to
 * persist.
 */
package com.inet.setupwizard;

import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepConfigurationStorage.StepConfigurationStorageEntry;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.SetupStepsExecutor;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl.SetupExecutionChain;
import com.inet.setupwizard.servicemethods.StepResponse;
import com.inet.setupwizard.servicemethods.ValidateAllStepsResponse;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SetupStepProcessor
{

  /**
   * The executor is only asked whether it is running; nothing here starts it.
   */
  private SetupStepsExecutor executor;

  private StepsRepository repository;

  private ExecutionChainCtrl chainCtrl;

  /**
   * @param repository stepsRepository
   * @param executor the setupstepssexecutor which may be executing
   * @param chainCtrl the chainCtrl
   */
  public SetupStepProcessor( StepsRepository repository, SetupStepsExecutor executor, ExecutionChainCtrl chainCtrl )
  {
    this.repository = repository;
    this.executor = executor;
    this.chainCtrl = chainCtrl;
  }

  public <T extends StepConfiguration> StepResponse processStep( @Nonnull StepKey currentStep,
                                                                 @Nonnull StepConfigurationStorage storage )
  {
    if( storage == null )
    {
      throw new IllegalArgumentException( "Storage is null" );
    }
    if( currentStep == null )
    {
      throw new IllegalArgumentException( "currentStep is null" );
    }

    // While steps execute, no entry is read or changed, and the client is told "signalExecute"
    // instead.
    if( executor.isExecuting() )
    {
      return new StepResponse( "signalExecute" );
    }
    SetupStep<T> setupStep = repository.getStep( currentStep );
    StepConfigurationStorageEntry entry = storage.get( currentStep );
    // getDataType yields the step's generic configuration class, so the entry's JSON is read back
    // as that concrete type.
    T stepConfig = entry.stepConfiguration( setupStep.getDataType() );

    SetupStepProblems problems = setupStep.findProblemsWithConfig( stepConfig );
    // The configuration is written back before the error check, so the entry holds what was
    // validated in both branches.
    entry.setStepConfiguration( stepConfig );
    if( problems != null && problems.hasErrors() )
    {
      // On errors, later steps are not updated and the entry keeps its previous execution info
      // message.
      entry.setProblems( problems );
      return new StepResponse( storage, true );
    }
    // Here problems may be null and is stored as is. updateLaterSteps and validateAllSteps replace
    // null with an empty SetupStepProblems.
    entry.setProblems( problems );
    entry.setExecutionInfoMessage( setupStep.getExecutionInfoMessage( stepConfig ) );

    List<String> infoMessages = updateLaterSteps( currentStep, storage );
    return new StepResponse( storage, infoMessages );
  }

  /**
   * Update the dynamic childs of all steps AFTER the given
   *
   * @param currentStep the step that was changed
   * @param storage the storage with all step configurations
   * @return infoMessages
   */
  private List<String> updateLaterSteps( StepKey currentStep, StepConfigurationStorage storage )
  {
    List<String> infoMessages = new ArrayList<>();

    // Throws if currentStep is not stored. Example: with the order A, B, C and currentStep A, B is
    // updated first and written back, so C's updateConfiguration already sees B's new data.
    List<StepConfigurationStorageEntry> laterSteps = storage.entriesAfter( currentStep );

    for( StepConfigurationStorageEntry entry : laterSteps )
    {
      SetupStep<StepConfiguration> setupStep = repository.getStep( entry.stepKey() );

      StepConfiguration stepConfig = storage.get( entry.stepKey() ).stepConfiguration( setupStep.getDataType() );

      // EmptyStepConfig always hashes to 123456, so steps using it never produce an update notice.
      int oldHash = stepConfig.hashCode();

      // changedStep is always the originally edited step, never an earlier step from this loop.
      stepConfig = setupStep.updateConfiguration( storage, repository, stepConfig, currentStep );

      SetupStepProblems problems = setupStep.findProblemsWithConfig( stepConfig );

      entry.setStepConfiguration( stepConfig );
      if( problems == null )
      {
        problems = new SetupStepProblems();
      }
      entry.setProblems( problems );
      entry.setExecutionInfoMessage( setupStep.getExecutionInfoMessage( stepConfig ) );

      // Changes are detected only through hashCode, so a change that keeps the hash equal is not
      // reported.
      if( oldHash != stepConfig.hashCode() )
      {
        infoMessages.add(
                                      SetupWizardPlugin.MSG.getMsg( "notification.stepupdated",
                                                                     setupStep.getStepDisplayName() ) );
      }
    }
    return infoMessages;
  }

  /**
   * @param storage storage containing the step configuration data
   * @return validateAllStepsResponse
   */
  public ValidateAllStepsResponse validateAllSteps( StepConfigurationStorage storage )
  {
    boolean hasErrors = false;
    boolean hasMigrationsToPerform = false;
    // The chain is read once, so every step is checked against the same acknowledgement state.
    SetupExecutionChain executionChain = chainCtrl.getCURRENT();
    // entries() copies the list but not the entries, so the setters below still write into the
    // storage.
    List<StepConfigurationStorageEntry> steps = storage.entries();
    for( StepConfigurationStorageEntry e : steps )
    {
      StepKey stepKey = e.stepKey();
      SetupStep<StepConfiguration> setupStep = repository.getStep( stepKey );
      StepConfiguration stepConfig = e.stepConfiguration( setupStep.getDataType() );
      SetupStepProblems problems = setupStep.findProblemsWithConfig( stepConfig );
      if( problems == null )
      {
        problems = new SetupStepProblems();
      }
      // Example: an unacknowledged chain with step A having errors and step B clean but migrating
      // yields both hasErrors and hasMigrationsToPerform as true; A is never asked about
      // migration.
      if( !executionChain.performIrreversibleMigrationAcknowledged() && !problems.hasErrors() )
      {
        // no need to check this if there are any problems or it was acknowledged
        boolean performsIrreversibleChanges = setupStep.willPerformIrreversibleMigration( stepConfig );
        if( performsIrreversibleChanges )
        {
          SetupWizardPlugin.LOGGER
                                  .info( String.format( "[confirm migration] step %s will perform migration",
                                                        setupStep.stepKey().toString() ) );
        }
        hasMigrationsToPerform |= performsIrreversibleChanges;
      }
      e.setStepConfiguration( stepConfig );
      e.setProblems( problems );
      hasErrors |= problems.hasErrors();
    }

    return new ValidateAllStepsResponse( storage, hasErrors, hasMigrationsToPerform );
  }

}
