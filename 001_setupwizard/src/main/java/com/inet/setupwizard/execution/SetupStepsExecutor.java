package com.inet.setupwizard.execution;

import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepConfigurationStorage.StepConfigurationStorageEntry;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionProgressListener;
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
 * Executes the Setup-Steps
 */
public class SetupStepsExecutor implements ServerPluginManagerListener {

    private Thread executionThread;
    private StepsRepository stepsRepository;
    private ExecutionChainCtrl executionChainCtrl;

    private int stepCount; //the total number of steps the be executed
    private int currentStep = -2; //the index of the step that is currently executed (starting at 0)
    private InfoMessageGetter currentInfoMessage = () -> null;
    private StepExecutionProgressInfo currentProgressInfo;

    private String failureTrace; //the exception trace that occurred during execution
    private String failureExceptionMessage;
    private InfoMessageGetter failureInfoMessage; //the message about what failed

    private ServerRestarter serverRestarter;
    private StepExecutionWarningsImpl stepWarnings;

    private boolean initFinishedFlag = false;


    /**
     * Create a new SetupStepsExecutor
     *
     * @param stepsRepository    the repository of the steps
     * @param serverRestarter    the server restarter
     * @param executionChainCtrl the execution chain controller
     */
    public SetupStepsExecutor( StepsRepository stepsRepository, ServerRestarter serverRestarter, ExecutionChainCtrl executionChainCtrl ) {

        if( stepsRepository == null ) {
            throw new IllegalArgumentException( "repository must not be null" );
        }

        if( serverRestarter == null ) {
            throw new IllegalArgumentException( "serverRestarter must not be null" );
        }

        this.stepsRepository = stepsRepository;
        this.serverRestarter = serverRestarter;
        this.executionChainCtrl = executionChainCtrl;
    }


    /**
     * Wakes up all threads waiting on this instance.
     */
    private synchronized void notifyWaiters() {
        this.notifyAll();
    }


    private void notifyProgressListeners() {
        int currentStepProgress = currentProgressInfo == null ? 0 : currentProgressInfo.progressAsPercentage();
        // Overall percent across all counted steps: each finished step is worth 100, plus the
        // current step's own percentage, divided by stepCount. With 4 steps, at index 1 and 50 %,
        // this gives (100 + 50) / 4 = 37. It relies on stepCount counting exactly the steps that
        // executeEntry does not skip.
        int overallProgress = (100 * currentStep + currentStepProgress) / stepCount;
        SetupStepsExecutionListener.ProgressInfo progressInfo = new SetupStepsExecutionListener.ProgressInfo( overallProgress, currentInfoMessage );
        // A listener that throws is logged and skipped so the others are still notified and
        // execution goes on.
        for( SetupStepsExecutionListener listener : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) ) {
            try {
                listener.executionProgressUpdated( progressInfo );
            } catch( Throwable ex ) {
                SetupWizardPlugin.LOGGER.error( ex );
            }
        }
    }


    /**
     * Execute the Setup-Steps on a separate thread
     *
     * @param stepConfigurationStorage containing the configurations of the steps
     * @throws IllegalStateException if execution of the Setup-Steps is already running
     */
    public synchronized void startExecution( StepConfigurationStorage stepConfigurationStorage ) {

        // currentStep states: -3 failed, -2 idle or finished, -1 started but no step running yet,
        // 0 and up the index of the running step. A new run is allowed only from -2 or -3.
        if( currentStep >= -1 ) {
            throw new IllegalStateException( String.format( "Cannot start execution while it is running! Current Step is: %d", currentStep ) );
        }

        // stepCount must be set before currentStep leaves -2, because pollers and progress
        // listeners divide by it.
        countSteps( stepConfigurationStorage );

        stepWarnings = new StepExecutionWarningsImpl();
        StepExecutionWarnings.set( stepWarnings );
        // From here until the run ends, a second startExecution call is rejected, even while the
        // thread waits for initFinished.
        currentStep = -1;

        executionThread = new Thread( new Runnable() {

            @Override
            public void run() {

                ensureLogLevel();

                SetupWizardPlugin.LOGGER.info( String.format( "[Execution] Starting execution of Setup-steps: %d steps to execute.", stepCount ) );

                List<StepKey> executedEntries = new ArrayList<>();

                try {
                    notifyExecutionStarted( stepConfigurationStorage.entries().stream().map( e -> e.stepKey() ).collect( Collectors.toList() ) );
                    // Evaluated over all entries before any step runs. A temporary-configuration
                    // conflict therefore fails the run before anything has changed.
                    boolean restartNeeded = requiresServerRestart( stepConfigurationStorage.entries() );
                    for( StepConfigurationStorageEntry entry : stepConfigurationStorage.entries() ) {
                        executeEntry( entry );
                        executedEntries.add( entry.stepKey() );
                    }
                    stepWarnings.startAfterLastStep();
                    finishExecution( restartNeeded, executedEntries );
                } catch( Throwable ex ) {
                    // Any Throwable, including one from a listener-free setup check, ends the run
                    // as a failure. The steps already executed are reported with it.
                    handleFailure( ex, executedEntries );
                    return;
                } finally { // wake up waiting client requests so they see the changed status
                    notifyWaiters();
                }
            }
        }, "Setup - Execution" );

        //start execution if init is already finished
        if( initFinishedFlag ) {
            executionThread.start();
        }
    }


    //returns true if at least one step requires restart
    private <T extends StepConfiguration> boolean requiresServerRestart( List<StepConfigurationStorageEntry> entries ) {

        boolean result = false;
        for( StepConfigurationStorageEntry entry : entries ) {
            // This covers every entry, including those whose step will be skipped for lack of an
            // info message.
            SetupStep<T> setupStep = stepsRepository.getStep( entry.stepKey() );
            boolean requiresRestart = setupStep.doesRequireToRestartServerAfterExecution( entry.stepConfiguration( setupStep.getDataType() ) );
            if( requiresRestart ) {
                SetupWizardPlugin.LOGGER.info( String.format( "[Execution] Step '%s' requires a restart of the server", setupStep.stepKey() ) );
            }
            result |= requiresRestart;
        }
        // scope 4 is the temporary configuration
        if( result && serverRestarter.canRestart() && ConfigurationManager.getInstance().getCurrent().getScope() == 4 ) {
            throw new IllegalStateException( "Cannot execute setup with a temporary configuration when a " +
                "restart will be performed afterwards." );
        }
        return result;
    }


    private <T extends StepConfiguration> void executeEntry( StepConfigurationStorageEntry entry ) throws StepExecutionException {

        SetupStep<T> setupStep = stepsRepository.getStep( entry.stepKey() );
        T config = entry.stepConfiguration( setupStep.getDataType() );
        InfoMessageGetter infoMessage = setupStep.getExecutionInfoMessage( config );

        // This is acknowledged even when the step turns out to have nothing to execute.
        if( setupStep.willPerformIrreversibleMigration( config ) ) {
            executionChainCtrl.getCURRENT().acknowledgeIrreversibleMigration();
        }

        // A null info message means the step is skipped and does not advance currentStep. This
        // keeps step indices in line with countSteps.
        if( infoMessage == null ) {
            SetupWizardPlugin.LOGGER.info( String.format( "[Execution] Step '%s' does not need to execute with these settings", setupStep.stepKey() ) );
            return; //nothing to be done
        }

        setProgressListener( setupStep );

        // Step index, message and reset progress change together under the monitor, so a poller
        // never sees a new step paired with the old step's progress.
        synchronized( SetupStepsExecutor.this ) {
            currentStep++;
            currentProgressInfo = null;
            currentInfoMessage = infoMessage;
            notifyWaiters();
            notifyProgressListeners();
        }
        SetupWizardPlugin.LOGGER.info( String.format( "[Execution] Execute Step '%s': %s", setupStep.stepKey().toString(), currentInfoMessage.getMsg() ) );
        stepWarnings.startStep( setupStep );
        try {
            setupStep.execute( config, executionChainCtrl.getCURRENT().getMetaData() );
            // Execution may lower the logger level, so the minimum is restored after each step.
            ensureLogLevel();
        } finally {
            // The listener is detached even when the step throws, so a failed step cannot keep
            // reporting progress.
            setupStep.removeStepExecutionProgressListener();
        }
    }


    /**
     * Also called at the start of the execution thread. Level values below 3 are raised to 3, and
     * higher values are kept.
     */
    public static void ensureLogLevel() {
        // make sure the level is at least 3
        if( SetupWizardPlugin.LOGGER.getLogLevel() < 3 ) {
            SetupWizardPlugin.LOGGER.setLogLevel( 3 );
        }
    }


    private void setProgressListener( SetupStep<?> setupStep ) {
        setupStep.setStepExecutionProgressListener( p -> {
            synchronized( SetupStepsExecutor.this ) {
                int previousProgress = currentProgressInfo == null ? 0 : currentProgressInfo.progressAsPercentage();
                currentProgressInfo = p;
                // This changes the object passed in by the step, not a copy held here.
                if( currentProgressInfo.progressAsPercentage() == StepExecutionProgressListener.PROGRESS_NO_CHANGE ) {
                    // keep the previous progress for the special value 103
                    currentProgressInfo.setProgressAsPercentage( previousProgress );
                }
                notifyWaiters();
                notifyProgressListeners();
            }
        } );
    }


    private void finishExecution( boolean needsRestart, List<StepKey> executedEntries ) {

        SetupWizardPlugin.LOGGER.info( "[Execution] Finished execution of setup-steps: SUCCESS" );
        // Set before listeners are told the phase finished, so they can see the restart flag.
        serverRestarter.setRestartRequired( needsRestart );
        notifyPhaseFinished( needsRestart, executedEntries );
        SetupWizardPlugin.LOGGER.info( "[Execution] Notification of Execution-Listeners completed" );
        stepWarnings.close();

        List<StepExecutionWarningsImpl.Entry> allWarnings = collectWarnings();

        // The state goes back to idle before executionDone, so a new run may be started from
        // there.
        synchronized( SetupStepsExecutor.this ) {
            currentStep = -2;
            currentInfoMessage = () -> null;
            currentProgressInfo = null;
            executionThread = null;
        }

        executionChainCtrl.executionDone( needsRestart && serverRestarter.canRestart(), allWarnings );

        // restart if needed, as the last call
        restartIfNeeded( needsRestart );
    }


    /**
     * Call if execution fails
     *
     * @param ex              the cause of the failure
     * @param executedEntries the keys of the steps executed so far
     */
    private void handleFailure( Throwable ex, List<StepKey> executedEntries ) {

        try {
            SetupWizardPlugin.LOGGER.error( "[Execution] SETUP FAILED" );
            SetupWizardPlugin.LOGGER.error( ex );

            // The failure details are stored before listeners are notified, because
            // notifyExecutionFailed reads failureInfoMessage. The details stay after this run for
            // later getters.
            failureTrace = stackTraceToString( ex );
            failureExceptionMessage = ex.getMessage();
            // This is the message of the step that was running. If the failure came before the
            // first step, it is the getter that returns null.
            failureInfoMessage = currentInfoMessage;

            notifyExecutionFailed( ex, executedEntries );
            SetupWizardPlugin.LOGGER.info( "[Execution] Notification of Execution-Listeners completed" );
        } finally {
            stepWarnings.close();
            synchronized( SetupStepsExecutor.this ) {
                // Done in finally so the failed state and the freed thread slot are set even if
                // logging or listeners throw.
                currentStep = -3;
                currentInfoMessage = () -> null;
                currentProgressInfo = null;
                executionThread = null;
            }
        }
    }


    /**
     * @return true if execution is running
     */
    public synchronized boolean isExecuting() {
        // False while a created thread still waits for initFinished. hasExecution is true in that
        // case.
        return executionThread != null && executionThread.isAlive();
    }


    /**
     * @return true if an execution has been started and not yet completed
     */
    public synchronized boolean hasExecution() {
        return executionThread != null;
    }


    /**
     * Get the Execution-Progress
     * This blocks until step or progressAsPercentage changed, at most 30 seconds
     *
     * @param step                    the last step
     * @param progressAsPercentage    the last progressAsPercentage
     * @param progressMessage         the last description for the current step percentage
     * @return the ExecutionProgress
     */
    public synchronized ExecutionProgressData getExecutionProgress( int step, int progressAsPercentage, String progressMessage ) {

        // -2 and -3 are rejected as input. Callers pass the last step they saw, starting from -1.
        if( step < -1 ) {
            throw new IllegalArgumentException( "Cannot call this method for a step " + step );
        }

        //we check if we are still at the same stand
        boolean stillAtSameStep = step == currentStep;
        // With no progress info only a step change counts as a change, so the call waits.
        boolean sameProgress = currentProgressInfo == null || (currentProgressInfo != null && currentProgressInfo.progressAsPercentage() == progressAsPercentage);
        boolean sameMessage = currentProgressInfo == null || (currentProgressInfo != null && Objects.equals( currentProgressInfo.progressMessage(), progressMessage ));
        boolean noActualChange = stillAtSameStep && sameProgress && sameMessage;

        //if there was a change, the current step does not need waiting
        if( noActualChange || currentStep == -1 ) {
            try {
                wait( 30000 );
            } catch( InterruptedException ex ) {
                throw new RuntimeException( ex );
            }
        }

        String stepProgressMessage = currentProgressInfo == null ? "" : currentProgressInfo.progressMessage();
        // -1 signals that the current step has reported no progress yet.
        int stepProgressAsPercentage = currentProgressInfo == null ? -1 : currentProgressInfo.progressAsPercentage();

        return new ExecutionProgressData( currentStep, currentInfoMessage.getMsg(), stepProgressAsPercentage, stepProgressMessage );
    }


    /**
     * @return the number of steps that will be executed
     */
    public int getStepCount() {
        return stepCount;
    }


    private void countSteps( StepConfigurationStorage stepConfigurationStorage ) {

        stepCount = 0;
        for( StepConfigurationStorageEntry entry : stepConfigurationStorage.entries() ) {
            InfoMessageGetter message = getExecutionInfoMessage( entry );
            if( message != null ) {
                stepCount++;
            }
        }
    }


    private <T extends StepConfiguration> InfoMessageGetter getExecutionInfoMessage( StepConfigurationStorageEntry entry ) {

        SetupStep<T> setupStep = stepsRepository.getStep( entry.stepKey() );
        T config = entry.stepConfiguration( setupStep.getDataType() );
        return setupStep.getExecutionInfoMessage( config );
    }


    /**
     * @return the trace of the Throwable that caused the setup to fail, null if the setup didn't fail
     */
    public String getFailureTrace() {
        return failureTrace;
    }


    /**
     * @return the message of the Throwable that caused the setup to fail, null if the setup didn't fail
     */
    public String getFailureExceptionMessage() {
        return failureExceptionMessage;
    }


    /**
     * @return the message about what failed
     */
    public String getFailureMessage() {
        // Only meaningful after a failure (currentStep -3). Until then failureInfoMessage is
        // unset.
        return failureInfoMessage.getMsg();
    }


    /**
     * return Warnings which has occurred during execution of the step
     *
     * @return the warning entries, an empty list if no execution was triggered
     */
    List<StepExecutionWarningsImpl.Entry> getWarnings() {
        // Null until the first startExecution, for example when asked before setup started or
        // after a server restart.
        if( stepWarnings == null ) {
            SetupWizardPlugin.LOGGER.warn( "For some reason StepExecutionWarnings are requested but no execution was triggered yet. This means that 'restartServer' was likely be called from a Client either before setup was started or after the server was restarted. " +
                "Stacktrace follows" );
            SetupWizardPlugin.LOGGER.warn( new IllegalStateException() );
            //do not fail, just return an empty list
            return new ArrayList<>();
        }
        return stepWarnings.getEntries();
    }


    private String stackTraceToString( Throwable ex ) {
        StringWriter sb = new StringWriter();
        PrintWriter pw = new PrintWriter( sb );
        ex.printStackTrace( pw );
        pw.close();
        return sb.toString();
    }


    private void notifyExecutionStarted( List<StepKey> executedEntries ) {
        for( SetupStepsExecutionListener listener : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) ) {
            try {
                listener.executionStarted( executedEntries );
            } catch( Throwable ex ) {
                SetupWizardPlugin.LOGGER.error( ex );
            }
        }
    }


    private void notifyPhaseFinished( boolean restartNeeded, List<StepKey> executedEntries ) {
        for( SetupStepsExecutionListener listener : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) ) {
            try {
                listener.executionPhaseFinished( restartNeeded, executedEntries );
            } catch( Throwable ex ) {
                SetupWizardPlugin.LOGGER.error( ex );
            }
        }
    }


    private void notifyExecutionFailed( Throwable ex, List<StepKey> executedEntries ) {

        for( SetupStepsExecutionListener listener : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) ) {
            try {
                listener.executionFailed( failureInfoMessage.getMsg(), ex, executedEntries );
            } catch( Throwable ex1 ) {
                SetupWizardPlugin.LOGGER.error( ex1 );
            }
        }
    }


    private void restartIfNeeded( boolean needsRestart ) {

        if( needsRestart ) {
            serverRestarter.restartServers();
        }
    }


    /**
     * Collect all the warnings
     *
     * @return a list with the collected warnings
     */
    public List<StepExecutionWarningsImpl.Entry> collectWarnings() {
        final List<StepExecutionWarningsImpl.Entry> allWarnings = getWarnings();
        for( StepExecutionWarningsImpl.Entry warnings : allWarnings ) {
            // Entries are localized in place, so later readers of the same entries get the
            // localized text.
            warnings.localize();
            for( StepExecutionWarningsImpl.Warning warning : warnings.getWarnings() ) {
                SetupWizardPlugin.LOGGER.warn( String.format( "[Execution] Got an Execution-%s: %s", warning.getLevel().toString(), warning.getMessage() ) );
            }
        }
        return allWarnings;
    }


    /**
     * Set this executor ready. If an execution was already requested but not started, it will start now.
     */
    public synchronized void initFinished() {
        // A run requested before this call has a thread that was never started. That thread is
        // started here.
        initFinishedFlag = true;
        // Finished runs set executionThread to null themselves. A non-null thread that is not
        // alive has therefore never been started, and start cannot be called on it twice.
        if( executionThread != null && !executionThread.isAlive() ) {
            // start execution
            SetupWizardPlugin.LOGGER.info( "[Execution] Init finished - start execution now" );
            executionThread.start();
        } else {
            SetupWizardPlugin.LOGGER.info( "[Execution] Init finished" );
        }
    }
}
