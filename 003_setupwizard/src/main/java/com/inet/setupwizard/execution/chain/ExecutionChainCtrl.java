/*
 * Tracks which setup steps still need execution and stores that progress as a JSON chain in the
 * current configuration. init only stores the collaborators. initFinished then starts a thread
 * that reads the server version and calls advanceChain. advanceChain either releases the setup
 * veto when nothing is due, or records the UUID, saves the chain and triggers the auto executor.
 * Public calls such as getCURRENT and getAllActiveSteps block in waitForInit until that thread
 * sets initialized. Execution callbacks feed back in: executionPhaseFinished records executed step
 * keys, and executionDone stores post-execution infos, notifies listeners when nothing remains and
 * advances the chain again unless a restart follows.
 */
package com.inet.setupwizard.execution.chain;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.PluginEvent;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.AutoExecutor;
import com.inet.setupwizard.SetupLogfileLogger;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.SetupWizardVetoPower;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.PostExecutionInfos;
import com.inet.setupwizard.execution.StepExecutionWarningsImpl;
import com.inet.setupwizard.servicemethods.WebConfigUuidSource;
import com.inet.shared.utils.Version;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Handles due setup steps and starts their execution.
 */
@SuppressWarnings("unused")
@InternalApi
public class ExecutionChainCtrl implements ServerPluginManagerListener, SetupStepsExecutionListener
{
    /**
     * Configuration key under which SetupExecutionChain.save writes the whole chain as JSON, and
     * which loadOrCreateChain reads back.
     */
    public static final ConfigKey SETUP_CHAIN_KEY          = new ConfigKey( "setupChain", null, String.class );

    /**
     * Configuration key for the set of step keys executed in any setup, kept outside the chain so
     * it survives when a chain is replaced.
     */
    public static final ConfigKey SETUP_EXECUTED_STEPS_KEY = new ConfigKey( "setupExecutedSteps", null, String.class );

    /**
     * Config value with the keys of all steps that have ever been executed, stored as a JSON set.
     */
    private static final ConfigValue<HashSet<String>> executedStepsConfig = new ConfigValue<>( SETUP_EXECUTED_STEPS_KEY )
    {
        // Turns the stored text into a set; an empty string gives an empty set instead of being
        // handed to the JSON reader.
        protected HashSet<String> parseSteps( @Nonnull String string ) throws IllegalArgumentException
        {
            if( string.isEmpty() )
            {
                return new HashSet<>();
            }
            return new Json().fromJson( string, HashSet.class );
        }

        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException
        {
            // A missing value is stored as the empty string, so convert later gets "" and
            // parseSteps returns an empty set rather than failing on null.
            if( strValue == null )
                super.setValue( "" );
            else
                super.setValue( strValue );
        }

        @Override
        protected Object convert( @Nonnull String value ) throws IllegalArgumentException
        {
            return parseSteps( value );
        }
    };

    private StepsRepository         stepsRepository;

    private AutoExecutor            autoExecutor;

    private SetupLogfileLogger      logfileLogger;

    private WebConfigUuidSource     uuidChecker;

    private SetupWizardVetoPower    vetoPower;

    private SetupExecutionChain     executionChain;

    /**
     * Set to true only by the init thread after the first advanceChain succeeds; waitForInit
     * blocks callers until then.
     */
    private boolean                 initialized     = false;

    private boolean                 initAborted     = false;

    /**
     * Filled by the init thread before advanceChain runs, because loadOrCreateChain compares and
     * stamps chains with this version.
     */
    private Version                 serverVersion;

    /**
     * Only stores the collaborators; nothing runs until initFinished, which does nothing if this
     * method was never called.
     */
    public void init( StepsRepository repository,
                      AutoExecutor autoExecutor,
                      SetupLogfileLogger setupLogfileLogger,
                      WebConfigUuidSource uuidChecker,
                      SetupWizardVetoPower setupWizardVetoPower )
    {
        this.stepsRepository = repository;
        this.autoExecutor = autoExecutor;
        this.logfileLogger = setupLogfileLogger;
        this.uuidChecker = uuidChecker;
        this.vetoPower = setupWizardVetoPower;

    }

    /**
     * Blocks until initialization has finished, so the chain returned here has already been loaded
     * or created.
     */
    public SetupExecutionChain getCURRENT()
    {
        waitForInit();
        return executionChain;
    }

    /**
     * Collect the steps that should be executed. If there are none, release the setup-veto and reset or stop the
     * setup log. Otherwise register the current UUID, start the pending tasks watcher if requested, save the chain
     * and trigger the auto execution.
     *
     * @param onInitialization <code>true</code> when called on initialization: then the setup log is reset or the
     *            pending tasks watcher is started.
     * @return <code>true</code> if no step needs execution and the veto was released.
     */
    private boolean advanceChain( boolean onInitialization )
    {
        // The chain is loaded lazily on the first advance, normally from the init thread.
        if( executionChain == null )
        {
            executionChain = loadOrCreateChain();
        }

        // (re)compute steps to execute now
        List<SetupStep<?>> activeSteps = getAllActiveSteps( true );

        // advance chain
        if( activeSteps.isEmpty() )
        {
            SetupWizardPlugin.LOGGER.info( "[control] No Step needs execution, releasing veto." );
            vetoPower.finish();
            // With nothing left to run, the recorded UUIDs are dropped and the emptied chain is
            // persisted.
            executionChain.uuids.clear();
            executionChain.save();
            if( onInitialization )
            {
                SetupWizardPlugin.LOGGER.info( "[control] No Setup-step need further actions - delete setup log file." );
                logfileLogger.reset();
            }
            else
            {
                logfileLogger.stop();
            }
            return true;
        }
        else
        {
            // Steps remain, so the current UUID is recorded and the chain is saved before the auto
            // executor is triggered, so the executor finds the stored chain.
            executionChain.uuids.add( uuidChecker.getUUID() );
            if( onInitialization )
            {
                // Only the first advance starts the watcher; later advances come from that watcher
                // or from executionDone and must not start a second thread.
                startPendingTaskWatcher();
            }
            executionChain.save();
            autoExecutor.trigger();
        }

        return false;
    }

    /**
     * Get all setup steps that need execution (again).
     *
     * @param log if <code>true</code> then log action with info-level. If <code>false</code> then this method is called
     *            from {@link #executionDone(boolean, List)} respectivly {@link #checkPendingTasks()} and has not to be logged.
     * @return list of steps that need to be (re)executed.
     */
    public List<SetupStep<?>> getAllActiveSteps( boolean log )
    {
        waitForInit();

        if( log )
        {
            SetupWizardPlugin.LOGGER.info( "Check which steps need execution" );
        }

        List<SetupStep<?>> activeSteps = new ArrayList<>();
        List<SetupStep<?>> allSteps = stepsRepository.allSteps();
        // Keys executed in this setup chain, as opposed to executedStepsConfig, which holds keys
        // executed in any setup.
        List<String> executed = executionChain.executedSteps;
        for( SetupStep<?> step : allSteps )
        {
            String outcome = "NO";
            try
            {
                // An ONLY_ONCE step that any earlier setup recorded is skipped. The continue still
                // runs the finally block, so the step is logged as ALREADY EXECUTED.
                if( step.getExecutionRestriction() == SetupStep.ExecutionRestriction.ONLY_ONCE
                        && executedStepsConfig.get().contains( step.stepKey().toString() ) )
                {
                    outcome = "ALREADY EXECUTED";
                    continue;
                }

                if( step.hasPendingTasks() )
                {
                    // A ONCE_PER_SETUP step with pending tasks is left out if this chain already
                    // ran it. Any other step with pending tasks is added, so a step without a
                    // restriction can be picked again after running.
                    if( executed.contains( step.stepKey().toString() )
                            && step.getExecutionRestriction() == SetupStep.ExecutionRestriction.ONCE_PER_SETUP )
                    {
                        outcome = "YES - but was already executed in this setup";
                    }
                    else
                    {
                        outcome = "YES";
                        activeSteps.add( step );
                    }
                }
            }
            finally
            {
                if( log )
                {
                    SetupWizardPlugin.LOGGER.info(
                            String.format( "Step '%s' (key=%s) needs execution: %s", step.getStepDisplayName(), step.stepKey(), outcome ) );
                }
            }
        }
        return activeSteps;
    }

    /**
     * Starts a daemon thread that checks every 5 seconds whether steps still need execution, until the chain could
     * be finished.
     */
    protected void startPendingTaskWatcher()
    {
        // Polls every 5000 ms until checkPendingTasks returns true, which happens only when
        // advanceChain finds no active step. An interrupt is logged and the loop keeps polling.
        Thread thread = new Thread( () -> {
            while( !checkPendingTasks() )
            {
                try
                {
                    Thread.sleep( 5000 );
                }
                catch( InterruptedException e )
                {
                    SetupWizardPlugin.LOGGER.error( e );
                }
            }
        }, "Setup Check Has Still pending Tasks" );
        // A daemon thread does not keep the JVM alive during shutdown while steps are still
        // pending.
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * This method to be called when a setup step has been executed.
     *
     * @param willrestartServer  <code>true</code> if the server will be restarted
     * @param postExecutionInfos all post execution infos
     */
    public void executionDone( boolean willrestartServer,
            List<StepExecutionWarningsImpl.Entry> postExecutionInfos )
    {
        // The infos are persisted before the remaining steps are recomputed, so they are kept even
        // when the server restarts next.
        executionChain.postExecutionInfos.addAll( postExecutionInfos );
        executionChain.save();

        List<SetupStep<?>> remainingSteps = getAllActiveSteps( false );

        if( remainingSteps.isEmpty() )
        {
            // Listeners hear of completion even when a restart follows. In that case the chain is
            // not advanced, so its UUIDs and pending state stay stored for the next start.
            notifySetupCompleted( willrestartServer );
        }

        if( !willrestartServer )
        {
            advanceChain( false );
        }
    }

    /**
     * Notify all registered setupCompleted-listener that setup completed.
     *
     * @param needserverRestart <code>true</code> if the server will be restarted
     */
    private void notifySetupCompleted( boolean needserverRestart )
    {
        // Each listener runs in its own try block, so one failing listener does not stop the
        // others from being notified.
        for( SetupStepsExecutionListener listener : ServerPluginManager.getInstance().get( SetupStepsExecutionListener.class ) )
        {
            try
            {
                listener.setupCompleted( needserverRestart );
            }
            catch( Exception e )
            {
                SetupWizardPlugin.LOGGER.error( e );
            }
        }
        SetupWizardPlugin.LOGGER.info( "[control] Notified setup completed listeners" );
    }

    /**
     * Called from the thread of {@link #startPendingTaskWatcher()}. If no step needs execution anymore, advance the
     * chain by {@link #advanceChain(boolean)}.
     *
     * @return <code>true</code> - stop this thread, no need to check again.
     *         <code>false</code> - call this method again later.
     */
    private boolean checkPendingTasks()
    {
        // recompute possible active steps
        List<SetupStep<?>> activeSteps = getAllActiveSteps( false );
        if( activeSteps.isEmpty() )
        {
            SetupWizardPlugin.LOGGER.info( "[control] Thread: No Step needs execution" );
            // advanceChain recomputes the steps itself. If a step became due again in between, it
            // triggers execution and returns false, so the watcher keeps polling.
            return advanceChain( false );
        }
        return false;
    }

    private SetupExecutionChain loadOrCreateChain()
    {
        // No stored chain yields a new chain stamped with the current server version.
        String data = (String)SETUP_CHAIN_KEY.getCurrent();
        if( data == null )
        {
            SetupWizardPlugin.LOGGER.info( "[control] No setup chain exists, starting new one." );
            return new SetupExecutionChain( serverVersion );
        }

        try
        {
            SetupExecutionChain restoredExecutionChain = new Json().fromJson( data, SetupExecutionChain.class );
            SetupWizardPlugin.LOGGER.info( "[control] Loaded existing setup chain" );
            // A chain written by a different server version is discarded. For example, a stored
            // versionStr that differs from serverVersion.toString() starts a fresh chain, losing
            // its UUIDs, executed steps and metadata.
            if( restoredExecutionChain.versionStr == null || !restoredExecutionChain.versionStr.equals( serverVersion.toString() ) )
            {
                SetupWizardPlugin.LOGGER.info( "[control] Loaded chain is outdated, start a new one" );
                return new SetupExecutionChain( serverVersion );
            }
            return restoredExecutionChain;
        }
        catch( JsonException e )
        {
            // Stored JSON that cannot be read as a chain is replaced by a new chain, which falls
            // through to the return below.
            SetupWizardPlugin.LOGGER.info( "[control] Existing setup chain is not compatible, starting a new one" );
        }

        return new SetupExecutionChain( serverVersion );
    }

    /**
     * Persistent state of one setup run, serialized whole to SETUP_CHAIN_KEY by save. The getters
     * return the live collections, so changes made through them reach the configuration only on
     * the next save.
     */
    @JsonData
    public static class SetupExecutionChain
    {
        private List<String>            uuids           = new ArrayList<>();

        private List<String>            executedSteps   = new ArrayList<>();

        private PostExecutionInfos      postExecutionInfos = new PostExecutionInfos();

        private Map<String, String>     metaData        = new HashMap<>();

        private String                  versionStr;

        private SetupExecutionChain()
        {
        }

        public SetupExecutionChain( Version version )
        {
            this.versionStr = version.toString();
        }

        /**
         * Serializes the complete chain and overwrites the previous value under SETUP_CHAIN_KEY in
         * the current configuration.
         */
        public void save()
        {
            String currentJson = new Json().toJson( this );
            ConfigurationManager.getInstance().getCurrent().put( SETUP_CHAIN_KEY.getKey(), currentJson );
        }

        public Map<String, String> getMetaData()
        {
            return metaData;
        }

        public PostExecutionInfos getPostExecutionInfos()
        {
            return postExecutionInfos;
        }

        public List<String> getUuids()
        {
            return uuids;
        }

        public List<String> getExecutedSteps()
        {
            return executedSteps;
        }

        /**
         * Checks only that the key is present; the stored value is not read.
         */
        public boolean performIrreversibleMigrationAcknowledged()
        {
            return getMetaData().containsKey( "performIrreversibleMigration" );
        }

        public void acknowledgeIrreversibleMigration()
        {
            getMetaData().put( "performIrreversibleMigration", "true" );
        }

        public Version getVersion()
        {
            return new Version( versionStr );
        }
    }

    @Override
    public void executionStarted( List<StepKey> stepsToExecute )
    {
        // NOOP
    }

    @Override
    public void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedSteps ) throws Exception
    {
        // collect all steps executed in this setup
        List<String> newExecutedSteps = executedSteps.stream().map( StepKey::toString ).collect( Collectors.toList() );
        // The chain is updated in memory only; it is persisted by the next save, such as the one
        // in executionDone.
        executionChain.executedSteps.addAll( newExecutedSteps );
        // add executed steps to global config
        HashSet<String> mergedSet = executedStepsConfig.get();
        mergedSet.addAll( newExecutedSteps );
        ConfigurationManager.getInstance().getCurrent().put( SETUP_EXECUTED_STEPS_KEY, new Json().toJson( mergedSet ) );
    }

    @Override
    public void executionFailed( String failingStepMessage, Throwable error )
    {
        // NOOP
    }

    public void initFinished( PluginEvent event )
    {
        // advance chain
        if( stepsRepository != null )
        {
            // The thread name matters: waitForInit lets this thread through without waiting,
            // because advanceChain calls getAllActiveSteps, which would otherwise wait on this
            // very thread.
            new Thread( "Setup Wizard Init" )
            {
                @Override
                public void run()
                {
                    serverVersion = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getVersion();
                    try
                    {
                        advanceChain( true );

                        // Setting the flag and calling notifyAll under the monitor wakes every
                        // caller blocked in waitForInit.
                        synchronized( ExecutionChainCtrl.this )
                        {
                            initialized = true;
                            ExecutionChainCtrl.this.notifyAll();
                        }
                    }
                    catch( Throwable e )
                    {
                        SetupWizardPlugin.LOGGER.fatal(
                                "[control] Setup Initialization faced a fatal problem. Probably a step threw an unexpected error. Setup cannot be executed if a step cannot determine whether it needs execution or not. See stacktrace below." );
                        SetupWizardPlugin.LOGGER.fatal( e );
                        // On failure initialized stays false, so later callers of waitForInit time
                        // out after 60 seconds with a thread dump instead of working on an
                        // unloaded chain.
                        initialized = false;
                        throw e;
                    }
                }
            }.start();

        }
    }

    /**
     * Waits up to 60 seconds until the initialization is complete. If it does not complete in time, a thread dump is
     * logged and an IllegalStateException is thrown.
     */
    private void waitForInit()
    {
        // Quick exit without locking once initialized, and for the init thread itself, which runs
        // before the flag is set.
        if( initialized || Thread.currentThread().getName().equals( "Setup Wizard Init" ) )
        {
            return;
        }
        synchronized( this )
        {
            // Checked again under the lock, because the init thread may have finished between the
            // first check and acquiring the monitor.
            if( initialized )
                return;

            try
            {
                SetupWizardPlugin.LOGGER.info( "Wait for erver Initialization to complete" );
                // A single wait of at most 60000 ms. If the flag is still false afterwards, the
                // dump and exception below follow.
                wait( 60000L );
            }
            catch( InterruptedException e )
            {
                throw new IllegalStateException( e );
            }
            if( !initialized )
            {
                try
                {
                    StringWriter details = new StringWriter( 500 );
                    ThreadUtils.threadDump( details );
                    SetupWizardPlugin.LOGGER.error( details.toString() );
                }
                catch( IOException e1 )
                {
                    SetupWizardPlugin.LOGGER.fatal( e1 );
                }
                throw new IllegalStateException(
                        "Initialization of setup takes too long. See preceding thread dump and check what the 'Setup Wizard Init' is doing or check logfile for where it crashed." );
            }
        }
    }

}
