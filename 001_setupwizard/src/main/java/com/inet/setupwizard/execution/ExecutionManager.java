/*
 * Runs the configured setup steps one after another on a single background thread and publishes
 * their progress to plugin listeners and to clients polling getProgress. startExecution counts the
 * steps that will actually run, registers a fresh warnings collector and creates the worker
 * thread, but starts it only once initFinished has been called. The worker resolves each storage
 * entry through executeEntry, which advances currentStep and wires the step's progress callback
 * into progressInfo, waking threads blocked in getProgress. Success ends in finishExecution and an
 * optional server restart; any throwable ends in handleFailure, and both reset the tracking fields
 * under the instance monitor.
 */
package com.inet.setupwizard.execution;

import com.inet.plugin.PluginEvent;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.execution.serverrestart.ServerRestarter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Controls the execution of the {@link SetupStep steps}, keeps track of progress and makes this
 * information available to clients.
 */
public class ExecutionManager implements ServerPluginManagerListener
{

  private Thread executionThread;

  private StepsRepository stepsRepository;

  private ExecutionChainCtrl executionChain;

  private int stepCount;

  private int currentStep = -2; // -2 -> not running, -1 -> started, -3 -> failed, otherwise index of the executing step

  /**
   * Starts as a getter returning a null message, so getProgress can always call getMsg without a
   * null check before any step has run.
   */
  private InfoMessageGetter currentStepMessage = () -> null;

  private StepExecutionProgressInfo progressInfo;

  private String failureTrace;

  private String failureExceptionMessage;

  private InfoMessageGetter failedStepMessage;

  private ServerRestarter serverRestarter;

  private StepExecutionWarningsImpl stepWarnings;

  /**
   * Set once by initFinished; until then startExecution leaves the worker thread created but
   * unstarted.
   */
  private boolean initFinished = false;

  /**
   * Creates an {@link ExecutionManager} which executes the given steps.
   *
   * @param stepsRepository {@link StepsRepository}
   * @param serverRestarter the restarter
   * @param executionChain The {@link ExecutionChainCtrl chain}
   */
  public ExecutionManager( StepsRepository stepsRepository, ServerRestarter serverRestarter,
                           ExecutionChainCtrl executionChain )
  {
    if( stepsRepository == null )
    {
      throw new IllegalArgumentException( "repository must not be null" );
    }
    if( serverRestarter == null )
    {
      throw new IllegalArgumentException( "serverRestarter must not be null" );
    }
    this.stepsRepository = stepsRepository;
    this.serverRestarter = serverRestarter;
    this.executionChain = executionChain;
  }

  /**
   * notifyAll needs the monitor; being synchronized lets the worker's finally block call this
   * without holding it already.
   */
  private synchronized void wakeWaiters()
  {
    this.notifyAll();
  }

  private void notifyProgressListeners()
  {
    int currentStepProgress = progressInfo == null ? 0 : progressInfo.progressAsPercentage();
    // Each finished step counts as 100 points, split evenly over stepCount. Example: currentStep
    // 1, step progress 50, stepCount 4 gives (100 + 50) / 4 = 37 percent.
    int overallProgress = (100 * currentStep + currentStepProgress) / stepCount;
    SetupStepsExecutionListener.ProgressInfo info = new SetupStepsExecutionListener.ProgressInfo( overallProgress, currentStepMessage );
    // Each listener is called in its own try block, so a throwing listener is logged and neither
    // skips the remaining listeners nor aborts the execution.
    for( SetupStepsExecutionListener l : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) )
    {
      try
      {
        l.executionProgressUpdated( info );
      }
      catch( Throwable e )
      {
        SetupWizardPlugin.LOGGER.error( e );
      }
    }
  }

  /**
   * Starts the execution of the setup steps.
   *
   * @param storage the storage
   * @throws IllegalStateException if there is already an execution running.
   */
  @SuppressWarnings( "unchecked" )
  public synchronized void startExecution( StepConfigurationStorage storage )
  {
    // Only the idle (-2) and failed (-3) states allow a new start; -1 and any step index mean a
    // run is already under way.
    if( currentStep >= -1 )
    {
      throw new IllegalStateException(
        String.format( "Cannot start execution while it is running! Current Step is: %d", currentStep ) );
    }

    countSteps( storage );
    stepWarnings = new StepExecutionWarningsImpl();
    StepExecutionWarnings.set( stepWarnings );
    // Setting -1 while still holding the monitor makes a second call fail at once, even if the
    // thread is still waiting for initFinished.
    currentStep = -1;
    executionThread = new Thread( new Runnable()
    {
      @Override
      public void run()
      {
        boolean restartNeeded = false;
        ensureLogLevelInfo();
        SetupWizardPlugin.LOGGER.info(
          String.format( "[Execution] Starting execution of Setup-steps: %d steps to execute.", stepCount ) );
        List<StepKey> executed = new ArrayList<>();
        // Listeners receive the keys of every entry, including steps that later turn out to have
        // nothing to do.
        notifyExecutionStarted( storage.entries().stream().map( cfgEntry -> cfgEntry.stepKey() ).collect( Collectors.toList() ) );
        try
        {
          for( StepConfigurationStorage.StepConfigurationStorageEntry entry : storage.entries() )
          {
            // The OR keeps any earlier restart request, so one step needing a restart causes a
            // single restart after all steps have run; skipped steps are still added to executed.
            restartNeeded |= executeEntry( entry );
            executed.add( entry.stepKey() );
          }
          stepWarnings.addAfterLastStepEntry();
          finishExecution( restartNeeded, executed );
          // The restart is triggered only after finishExecution has reset the state and informed
          // listeners and the execution chain.
          restartIfNeeded( restartNeeded );
        }
        catch( Throwable e )
        {
          // Any throwable, from a step or from the finishing code, stops the loop, so the
          // remaining entries are never executed.
          handleFailure( e );
        }
        finally
        {
          // Runs on both success and failure so getProgress callers see the final -2 or -3 state
          // without waiting for their timeout.
          wakeWaiters();
        }
      }

    }, "Setup - Execution" );

    // Before init has finished the thread is kept in executionThread and started later by
    // initFinished.
    if( initFinished )
    {
      executionThread.start();
    }
  }

  /**
   * Returns true only when the step actually executed and reports that the server must be
   * restarted afterwards.
   */
  private <T extends StepConfiguration> boolean executeEntry( StepConfigurationStorage.StepConfigurationStorageEntry entry )
    throws StepExecutionException
  {
    SetupStep<T> step = stepsRepository.getStep( entry.stepKey() );
    T stepConfiguration = entry.stepConfiguration( step.getDataType() );
    InfoMessageGetter executionInfoMessage = step.getExecutionInfoMessage( stepConfiguration );

    // The acknowledgement happens before the message check, so it also applies to steps that are
    // then skipped.
    if( step.willPerformIrreversibleMigration( stepConfiguration ) )
    {
      // acknowledge the irreversible migration in the current chain
      executionChain.getCURRENT().acknowledgeIrreversibleMigration();
    }

    if( executionInfoMessage != null )
    {
      // The progress listener is registered before the step becomes current and is removed in the
      // finally block, even when execute throws or returns early.
      setProgressListener( step );
      synchronized( this )
      {
        // Only steps with a non-null message advance the index, the same condition countSteps
        // uses, so indices run from 0 to stepCount - 1.
        currentStep++;
        progressInfo = null; // reset the progress of the previous step
        currentStepMessage = executionInfoMessage;
        wakeWaiters();
        notifyProgressListeners();
      }
      SetupWizardPlugin.LOGGER
        .info( String.format( "[Execution] Execute Step '%s': %s", step.stepKey().toString(), currentStepMessage.getMsg() ) );
      stepWarnings.beginStep( step );
      try
      {
        step.execute( stepConfiguration, executionChain.getCURRENT().getMetaData() );
        // Re-applied after each step so the following log lines are written at level 3 or above
        // even if the step changed the level.
        ensureLogLevelInfo();
        boolean doesRequireToRestartServerAfterExecution = step.doesRequireToRestartServerAfterExecution( stepConfiguration );
        if( doesRequireToRestartServerAfterExecution )
        {
          SetupWizardPlugin.LOGGER
            .info( String.format( "[Execution] Step '%s' requires a restart of the server", step.stepKey() ) );
          return true;
        }
      }
      finally
      {
        step.removeStepExecutionProgressListener();
      }
    }
    else
    {
      SetupWizardPlugin.LOGGER
        .info( String.format( "[Execution] Step '%s' does not need to execute with these settings", step.stepKey() ) );
    }
    return false;
  }

  /**
   * Ensures that Log-Level is at 3 or above.
   */
  public static void ensureLogLevelInfo()
  {
    // Raises the level only when it is below 3; a higher level is left untouched.
    if( SetupWizardPlugin.LOGGER.getLogLevel() < 3 )
    {
      SetupWizardPlugin.LOGGER.setLogLevel( 3 );
    }
  }

  private void setProgressListener( SetupStep<?> step )
  {
    step.setStepExecutionProgressListener( progress -> {
      // The callback may run on another thread, so it takes the manager's monitor to update
      // progressInfo consistently with getProgress and to be allowed to call notifyAll.
      synchronized( ExecutionManager.this )
      {
        this.progressInfo = progress;
        wakeWaiters();
        notifyProgressListeners();
      }
    } );
  }

  private void finishExecution( boolean restartNeeded, List<StepKey> executed )
  {
    SetupWizardPlugin.LOGGER.info( "[Execution] Finished execution of setup-steps: SUCCESS" );
    // The restarter is told whether a restart is needed before listeners are notified; the restart
    // itself happens later in restartIfNeeded.
    serverRestarter.requireRestart( restartNeeded );
    notifyPhaseFinished( restartNeeded, executed );
    SetupWizardPlugin.LOGGER.info( "[Execution] Notification of Execution-Listeners completed" );
    stepWarnings.finish();
    // Warnings are collected and localized before the state reset and then passed to the execution
    // chain.
    List<StepExecutionWarningsImpl.Entry> warnings = getPostExecutionInfos();
    synchronized( this )
    {
      // Clearing executionThread makes isExecutionStarted and isExecutionAlive report false again,
      // allowing a new startExecution.
      currentStep = -2;
      currentStepMessage = () -> null;
      progressInfo = null;
      executionThread = null;
    }
    executionChain.executionDone( restartNeeded, warnings );
  }

  private void handleFailure( Throwable e )
  {
    try
    {
      SetupWizardPlugin.LOGGER.error( e );

      failureTrace = stackTraceOf( e );
      failureExceptionMessage = e.getMessage();
      // Must be assigned before notifyExecutionFailed, which reads failedStepMessage for each
      // listener.
      failedStepMessage = currentStepMessage;
      notifyExecutionFailed( e );
      SetupWizardPlugin.LOGGER.info( "[Execution] Notification of Execution-Listeners completed" );
    }
    finally
    {
      // The finally block guarantees the failed state -3 is reached even if logging or a listener
      // notification throws.
      stepWarnings.finish();
      synchronized( this )
      {
        currentStep = -3;
        currentStepMessage = () -> null;
        progressInfo = null;
        executionThread = null;
      }
    }
  }

  /**
   * Returns <code>true</code> if execution of the {@link SetupStep steps} is in progress.
   *
   * @return <code>true</code> if execution is in progress
   */
  public synchronized boolean isExecutionAlive()
  {
    // A thread created but not yet started is not alive, so while waiting for initFinished this
    // returns false although isExecutionStarted returns true.
    return executionThread != null && executionThread.isAlive();
  }

  /**
   * Checks if execution has started
   *
   * @return true when execution has started, false otherwise
   */
  public synchronized boolean isExecutionStarted()
  {
    return executionThread != null;
  }

  /**
   * Wait for progress update and return the progress info.
   *
   * @param step last step that was known by client
   * @param progressPercent last progress percentage that was known by client
   * @param progressMessage last progress message that was known by client
   * @return new progress data received
   */
  public synchronized ExecutionProgressData getProgress( int step, int progressPercent, String progressMessage )
  {
    // Clients must pass -1 or a step index; the idle and failed codes are rejected.
    if( step < -1 )
    {
      throw new IllegalArgumentException( "Cannot call this method for a step " + step );
    }

    // requiresUpdate means the client already holds the current state and should wait. Example:
    // client sends step 0, 40, "copy" while the manager is at step 0 with 40 percent and message
    // "copy", so the call blocks until a change or the timeout.
    boolean requiresUpdate = step == currentStep;
    if( progressInfo != null )
    {
      requiresUpdate &= progressInfo != null && progressInfo.progressAsPercentage() == progressPercent;
      requiresUpdate &= progressInfo != null && Objects.equals( progressInfo.progressMessage(), progressMessage );
    }

    // While the run is in state -1 no step data exists yet, so the call waits for the first step
    // instead of answering at once.
    if( requiresUpdate || currentStep == -1 ) // the latter will return null otherwise!
    {
      try
      {
        // wait releases the monitor so the worker can publish updates; after 30 seconds the
        // unchanged data is returned anyway.
        wait( 30_000 );
      }
      catch( InterruptedException e )
      {
        throw new RuntimeException( e );
      }
    }

    String nextProgressMessage = progressInfo == null ? "" : progressInfo.progressMessage();
    // -1 percent and an empty message tell the client that no step-level progress has been
    // reported yet.
    int nextProgressPercent = progressInfo == null ? -1 : progressInfo.progressAsPercentage();

    return new ExecutionProgressData( currentStep, currentStepMessage.getMsg(), nextProgressPercent, nextProgressMessage );
  }

  public int getStepCount()
  {
    return stepCount;
  }

  /**
   * Counts the configured steps that really might do something.
   *
   * @param storage the storage
   */
  @SuppressWarnings( "unchecked" )
  private void countSteps( StepConfigurationStorage storage )
  {
    // Applies the same null-message test as executeEntry, so the count matches the number of steps
    // that will advance currentStep.
    stepCount = 0;
    for( StepConfigurationStorage.StepConfigurationStorageEntry entry : storage.entries() )
    {
      if( getExecutionInfoMessage( entry ) != null )
      {
        stepCount++;
      }
    }
  }

  @SuppressWarnings( "unchecked" )
  private <T extends StepConfiguration> InfoMessageGetter getExecutionInfoMessage( StepConfigurationStorage.StepConfigurationStorageEntry entry )
  {
    SetupStep<T> step = stepsRepository.getStep( entry.stepKey() );
    return step.getExecutionInfoMessage( entry.stepConfiguration( step.getDataType() ) );
  }

  public String getFailureTrace()
  {
    return failureTrace;
  }

  public String getFailureExceptionMessage()
  {
    return failureExceptionMessage;
  }

  public String getFailedStepMessage()
  {
    // failedStepMessage is only assigned in handleFailure, so this getter relies on a failure
    // having occurred first.
    return failedStepMessage.getMsg();
  }
  
  List<StepExecutionWarningsImpl.Entry> getStepWarningEntries()
  {
    // stepWarnings is created only in startExecution; before that an empty list is returned after
    // logging the call's stack trace.
    if( stepWarnings == null )
    {
      SetupWizardPlugin.LOGGER.warn( "For some reason StepExecutionWarnings are requested but no execution was triggered yet. "
      		+ "This means that 'restartServer' was likely be called from a Client either before setup was started "
      		+ "or after the server was restarted. "
      		+ "Stacktrace follows" );
      SetupWizardPlugin.LOGGER.warn( new IllegalStateException() );
    	return new ArrayList<>();
    }
    return stepWarnings.getEntries();
  }

  private String stackTraceOf( Throwable e )
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );
    // Prints the full trace, including causes, into the string buffer that becomes failureTrace.
    e.printStackTrace( pw );
    pw.close();
    return sw.toString();
  }

  private void notifyExecutionStarted(List<StepKey> steps)
  {
    for( SetupStepsExecutionListener l : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) )
    {
      try
      {
        l.executionStarted( steps );
      }
      catch( Throwable e )
      {
        SetupWizardPlugin.LOGGER.error( e );
      }
    }
  }

  private void notifyPhaseFinished(boolean restartNeeded, List<StepKey> executed)
  {
    for( SetupStepsExecutionListener l : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) )
    {
      try
      {
        l.executionPhaseFinished(restartNeeded, executed );
      }
      catch( Throwable e )
      {
        SetupWizardPlugin.LOGGER.error( e );
      }
    }
  }

  private void notifyExecutionFailed( Throwable stepException )
  {
    for( SetupStepsExecutionListener l : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) )
    {
      try
      {
        // Every listener receives the same message that was captured from the step running when
        // the failure occurred.
        l.executionFailed( failedStepMessage.getMsg(), stepException );
      }
      catch( Throwable e )
      {
        SetupWizardPlugin.LOGGER.error( e );
      }
    }
  }

  private void restartIfNeeded( boolean restart )
  {
    if( restart )
    {
      // Only called from the worker thread after all steps succeeded and the state has been reset.
      serverRestarter.restart();
    }
  }
  
  /**
   * Return the {@link StepExecutionWarningsImpl.Entry Warnings} and do any localization neccesary
   * @return the localized warnings
   */
  public List<StepExecutionWarningsImpl.Entry> getPostExecutionInfos()
  {
    // Entries are localized in place, so repeated calls localize the same objects again and log
    // their warnings again.
    List<StepExecutionWarningsImpl.Entry> entries = getStepWarningEntries();
    
    for( StepExecutionWarningsImpl.Entry entry : entries )
    {
      entry.localize();
      for( StepExecutionWarningsImpl.Warning i18n : entry.getWarnings() )
      {
        SetupWizardPlugin.LOGGER.warn( String.format("[Execution] Got an Execution-%s: %s", i18n.getLevel().toString(), i18n.getMessage() ) );
      }
    }
    
    return entries;
  }

  /**
   * Called when the plugin initialization has finished; starts a pending execution.
   *
   * @param event the plugin event (ignored)
   */
  public synchronized void initFinished( PluginEvent event )
  {
    initFinished = true;
    // A non-null thread that is not alive is the run that startExecution created but could not
    // start yet, so it is started here.
    if( executionThread != null && !executionThread.isAlive() )
    {
      SetupWizardPlugin.LOGGER.info( "[Execution] Init finished - start execution now" );
      executionThread.start();
    }
    else
    {
      SetupWizardPlugin.LOGGER.info( "[Execution] Init finished" );
    }
  }

}
