package com.inet.setupwizard.execution.chain;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.AutoExecutor;
import com.inet.setupwizard.SetupFileLogger;
import com.inet.setupwizard.SetupVetoPower;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.PostExecutionInfos;
import com.inet.setupwizard.execution.StepExecutionWarningsImpl;
import com.inet.setupwizard.execution.SetupStepsExecutor;
import com.inet.setupwizard.execution.pluginupdate.PluginsUpdateVeto;
import com.inet.setupwizard.remotemodule.SetupGlobalBanner;
import com.inet.setupwizard.servicemethods.SetupUuidProvider;
import com.inet.shared.utils.Version;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The {@link ExecutionChainCtrl} controls which steps should be executed and saves the state of the current setup
 * chain in the configuration.
 */
@InternalApi
public class ExecutionChainCtrl implements ServerPluginManagerListener, SetupStepsExecutionListener
{
    /**
     * Config key holding the serialized {@link SetupExecutionChain}.
     */
    public static final ConfigKey SETUP_CHAIN_KEY = new ConfigKey("setupChain", null, String.class);

    /**
     * The steps that have already been executed in the past.
     */
    public static final ConfigKey SETUP_EXECUTED_STEPS_KEY =
            new ConfigKey("setupExecutedSteps", null, String.class);

    /**
     * Holds a Json object of an {@link HashSet} object.
     */
    private static final ConfigValue<HashSet<String>> executedStepsValue =
            new ConfigValue<HashSet<String>>(SETUP_EXECUTED_STEPS_KEY)
            {
                @Override
                protected HashSet<String> convert(@Nonnull String objectValue) throws IllegalArgumentException
                {
                    // An empty stored value means no step was executed yet and yields an empty
                    // set.
                    if (objectValue.isEmpty())
                    {
                        return new HashSet<>();
                    }
                    return new Json().fromJson(objectValue, HashSet.class);
                }

                @Override
                protected void setValue(String value) throws IllegalArgumentException
                {
                    if (value == null)
                    {
                        // A null value is stored as an empty string, which convert reads back as
                        // an empty set.
                        super.setValue("");
                        return;
                    }
                    super.setValue(value);
                }
            };

    /**
     * The last migrated version.
     *
     * @deprecated is migrated to the {@link ConfigKey#SETUP_LAST_MIGRATED_PLUGIN_VERSIONS}
     */
    @Deprecated
    public static final ConfigKey SETUP_LAST_MIGRATED_VERSION =
            new ConfigKey("lastMigratedVersion", null, Version.class);

    /**
     * Contains the last migrated version.
     * <p>
     * This value is migrated to the {@link #LAST_MIGRATED_PLUGIN_VERSIONS}. <br>
     * Retained for migrating existing installations.
     * 
     * @deprecated see {@link #LAST_MIGRATED_PLUGIN_VERSIONS}
     */
    @Deprecated
    public static final ConfigValue<Version> LAST_MIGRATED_VERSION = new ConfigValue<Version>(SETUP_LAST_MIGRATED_VERSION)
    {};

    /**
     * Contains the last migrated version of plugins.
     * <p>
     * The map has the following structure: <br>
     * * key: plugin id <br>
     * * value: plugin version
     *
     */
    public static final ConfigValue<Map<String, String>> LAST_MIGRATED_PLUGIN_VERSIONS =
            new ConfigValue<Map<String, String>>(ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS)
            {
                @Override
                protected void setValue(String value) throws IllegalArgumentException
                {
                    if (value == null)
                    {
                        // A null value is stored as an empty JSON object, so the value reads back
                        // as an empty map. The migrator relies on isEmpty() here.
                        value = "{}";
                    }
                    super.setValue(value);
                }
            };

    /**
     * Plugin id that is used if no other plugin id can be determined.
     */
    public static final String FALLBACK_PLUGIN_ID = "inetcore";

    /**
     * Steps repository for all Setup Steps.
     */
    private StepsRepository stepsRepository;

    /**
     * Auto-executor that is triggered after the setup state was updated.
     */
    private AutoExecutor autoExecutor;

    /**
     * Additional logger for the logfile.
     */
    private SetupFileLogger setupLogfileLogger;

    /**
     * Provides the UUID of the current setup.
     */
    private SetupUuidProvider uuidChecker;

    /**
     * Veto that is released once no step needs execution.
     */
    private SetupVetoPower setupWizardVetoPower;

    /**
     * The current step-chain.
     */
    private SetupExecutionChain setupChain;

    /**
     * Manager for banners on top of each page.
     */
    private GlobalBannerManager globalBannerManager;

    /**
     * Flag that determines is the setup was initialized or not.
     */
    private boolean initialized = false;

    /**
     * A flag that indicates, if an execution ist still running.
     */
    private volatile boolean executionRunning = false;

    /**
     * The steps executor, used to check whether an execution is running.
     */
    private SetupStepsExecutor executor;

    /**
     * Veto that is released if the update plugins step is not active.
     */
    private PluginsUpdateVeto pluginUpdateVeto;

    /**
     * Global banner that is shown while setup steps are pending.
     */
    private SetupGlobalBanner globalBanner = new SetupGlobalBanner();

    /**
     * Initialize.
     *
     * @param repository StepRepository
     * @param autoExecutor AutoExecutor
     * @param setupLogfileLogger SetupFileLogger
     * @param uuidChecker provider of the current setup UUID
     * @param setupWizardVetoPower veto that is released when the setup is finished
     * @param executor the SetupStepsExecutor
     * @param pluginUpdateVeto veto for updating plugins
     * @param globalBannerManager the global banner manager
     */
    public void init( StepsRepository repository,
                      AutoExecutor autoExecutor,
                      SetupFileLogger setupLogfileLogger,
                      SetupUuidProvider uuidChecker,
                      SetupVetoPower setupWizardVetoPower,
                      SetupStepsExecutor executor,
                      PluginsUpdateVeto pluginUpdateVeto,
                      GlobalBannerManager globalBannerManager )
    {
        this.stepsRepository = repository;
        this.autoExecutor = autoExecutor;
        this.setupLogfileLogger = setupLogfileLogger;
        this.uuidChecker = uuidChecker;
        this.setupWizardVetoPower = setupWizardVetoPower;
        this.executor = executor;
        this.pluginUpdateVeto = pluginUpdateVeto;
        this.globalBannerManager = globalBannerManager;
    }

    /**
     * Get the current Setup Execution chain. Waits for the initialization if needed.
     *
     * @return Current execution chain. Do not change it!
     */
    public SetupExecutionChain getCURRENT()
    {
        // Blocks for up to 60 seconds until initFinished has completed, except on the "Setup
        // Wizard Init" thread itself.
        waitForInitialization();
        return setupChain;
    }

    /**
     * Indicates if the ExecutionChainCtrl is initialized.
     *
     * @return true if the initialization has finished
     */
    public synchronized boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Update the setup Chain and take a look if there are steps pending!
     *
     * @param onInitialization true on the initial check: registers the global banner, starts the pending tasks check
     *            and resets the setup log file if no step needs execution
     * @return true if the setup no further execution is needed
     */
    private boolean updateSetupState( boolean onInitialization )
    {
        if( setupChain == null )
        {
            setupChain = loadSetupChain();
        }
        List<SetupStep<?>> allActiveSteps = getAllActiveSteps( true );
        if( allActiveSteps.isEmpty() )
        {
            SetupLogger.LOGGER.info( "[control] No Step needs execution, releasing veto." );
            setupWizardVetoPower.markFinished();

            globalBannerManager.unregisterGlobalBanner( globalBanner.getExtensionName() );

            // The chain's UUIDs and executed steps are cleared before saving, so the next setup
            // starts without them.
            setupChain.getUuids().clear();
            setupChain.executedSteps.clear();
            // Records the loaded plugin versions as the last migrated ones once no step is
            // pending.
            saveMigratedPluginVersions();

            // Listeners are notified once per chain. activeSetup is cleared and saved right after,
            // so later empty checks stay silent.
            if( setupChain.activeSetup )
            {
                notifySetupCompleted( false );
                setupChain.activeSetup = false;
            }
            setupChain.save();

            // The log file is reset only on the initial check. Later checks just close it.
            if( onInitialization )
            {
                SetupLogger.LOGGER.info( "[control] No Setup-step need further actions - delete setup log file." );
                setupLogfileLogger.reset();
            }
            else
            {
                setupLogfileLogger.close();
            }
            return true;
        }
        else
        {
            // A finished chain is replaced entirely, dropping its metadata and post-execution
            // infos.
            if( !setupChain.activeSetup )
            {
                // no active setup - start a new setup chain
                SetupLogger.LOGGER.info( "[control] Start a new setup chain." );
                setupChain = new SetupExecutionChain();
            }
            // needs to be done upon every check to refresh the current UUID
            setupChain.getUuids().add( uuidChecker.getUuidString() );

            // The banner and the checker thread are set up only on the initial check. Later calls
            // from executionDone or the checker must not start another thread.
            if( onInitialization )
            {
                if( !ConfigurationManager.isHelpCenterMode() )
                {
                    globalBannerManager.registerGlobalBanner( globalBanner );
                }
                startPendingTasksCheck();
            }

            // The chain is persisted before auto execution starts.
            setupChain.save();
            autoExecutor.autoExecute();
        }
        return false;
    }

    /**
     * Return all {@link SetupStep} that needs an execution. If one cannot decide if an execution is needed or not
     * (checking {@link SetupStep#hasPendingTasks()} throws an exception) the exception is passed on.<br>
     * If the update plugins step is active, the succeeding steps are not checked.
     *
     * @param log true to write a progress to the setup-wizard log file.
     * @return the steps that need further execution.
     */
    @SuppressWarnings("unchecked")
    public List<SetupStep<?>> getAllActiveSteps( boolean log )
    {
        waitForInitialization();
        if( log )
        {
            SetupLogger.LOGGER.info( "Check which steps need execution" );
        }
        List<SetupStep<?>> result = new ArrayList<>();
        List<SetupStep<?>> steps = this.stepsRepository.allSteps();

        // check if a step needs execution
        Set<String> executedStepKeys = this.setupChain.executedSteps;

        for( SetupStep<?> step : steps )
        {
            String message = "NO";
            try
            {
                // A step with a migration version is checked only if its plugin was migrated
                // before, at a version strictly below the required one. If both are 2.0, the step
                // is skipped.
                Version requiredMigrationVersion = step.getMigrationVersion();
                if( requiredMigrationVersion != null )
                {
                    Version lastMigratedVersion = step.getLastMigratedVersionOfThisPlugin();

                    if( lastMigratedVersion == null )
                    {
                        // do not perform steps which require migrations for new plugins
                        message = "NOT_FOR_NEW_PLUGIN";
                        // A continue inside the try still runs the finally block, so the skip
                        // reason is logged and the UpdatePluginsStep check still happens.
                        continue;
                    }
                    if( lastMigratedVersion.isHigherOrEquals( requiredMigrationVersion ) )
                    {
                        message = "NOT_FOR_THIS_VERSION";
                        continue;
                    }
                }
                if( step.getExecutionRestriction() == SetupStep.ExecutionRestriction.ONLY_ONCE )
                {
                    if( executedStepsValue.get().contains( step.stepKey().toString() ) )
                    {
                        message = "ALREADY EXECUTED";
                        continue;
                    }
                }
                if( step.hasPendingTasks() )
                {
                    // A pending step already executed in this chain is dropped only for
                    // ONCE_PER_SETUP. Any other restriction lets it run again.
                    if( executedStepKeys.contains( step.stepKey().toString() )
                        && step.getExecutionRestriction() == SetupStep.ExecutionRestriction.ONCE_PER_SETUP )
                    {
                        // remove from todo list
                        message = "YES - but was already executed in this setup";
                        continue;
                    }

                    message = "YES";
                    result.add( step );
                }
            }
            finally
            {
                if( log )
                {
                    SetupLogger.LOGGER.info( String.format( "Step '%s' (key=%s) needs execution: %s",
                                                            step.getStepDisplayName(), step.stepKey(), message ) );
                }

                /*
                 * If the update plugins step is active, the succeeding steps are ignored and checked again after the
                 * plugins have been updated. Otherwise the plugin update veto is released.
                 */
                if( step.stepKey().toString().equals( "UpdatePluginsStep" ) )
                {
                    // Returns the steps collected so far, including this one. Steps after it are
                    // not evaluated until the plugins are updated.
                    if( result.contains( step ) )
                    {
                        if( log )
                        {
                            SetupLogger.LOGGER.info( String.format( "Step '%s' is activated: there are plugins to update. All succeeding steps will be ignored and checked again after plugins has been updated.", step.getStepDisplayName() ) );
                        }
                        return result;
                    }
                    // Released again on every check in which the step is not pending.
                    pluginUpdateVeto.releaseVeto();
                }
            }
        }

        return result;
    }

    /**
     * Starts a daemon thread that checks every 5 seconds whether steps still need execution and updates the setup
     * state if no step is left while no execution is running.
     */
    protected void startPendingTasksCheck()
    {
        Thread waitingThread = new Thread( () -> {
            while( !setupWizardVetoPower.isFinished() )
            {
                try
                {
                    Thread.sleep( 5000 );
                }
                catch( InterruptedException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
                // Checked before and after the step evaluation. An execution starting while steps
                // are being evaluated would make the result stale.
                if( executor.isExecuting() || executionRunning )
                {
                    continue;
                }

                // The veto may have been finished in the meantime, for example by executionDone,
                // so the loop stops here.
                if( setupWizardVetoPower.isFinished() )
                {
                    return;
                }

                boolean noStepsNeedExecution = getAllActiveSteps( false ).isEmpty();

                if( executor.isExecuting() || executionRunning )
                {
                    continue;
                }

                if( setupWizardVetoPower.isFinished() )
                {
                    return;
                }

                if( noStepsNeedExecution )
                {
                    SetupLogger.LOGGER.info( "[control] Thread: No Step needs execution" );
                    // Passing false avoids registering the banner and starting another checker
                    // thread. Marking the veto finished ends this loop.
                    updateSetupState( false );
                }
            }

        }, "Setup Check Has Still pending Tasks" );
        // As a daemon thread, the checker never keeps the JVM alive.
        waitingThread.setDaemon( true );
        waitingThread.start();
    }

    /**
     * This method saves the remaining {@link PostExecutionInfos}. If the server is not restarted, the setup state is
     * updated.
     *
     * @param willrestartServer true if the server will be restarted
     * @param postExecutionInfos the post execution information
     */
    public void executionDone( boolean willrestartServer, List<StepExecutionWarningsImpl.Entry> postExecutionInfos )
    {
        // Saved before any restart so the infos survive it.
        setupChain.postExecutionInfos.addAll( postExecutionInfos );
        setupChain.save();
        if( !willrestartServer )
        {
            // the server is not restarted so update the setup state because the remaining steps are done
            updateSetupState( false );
            // Cleared only after the state update, so the checker thread does not run alongside
            // it. On restart the flag stays true.
            executionRunning = false;
        }
    }

    /**
     * Notify the {@link SetupStepsExecutionListener} about that the setup is completed.
     *
     * @param abdicated the flag that is passed to the listeners
     */
    private void notifySetupCompleted( boolean abdicated )
    {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        for( SetupStepsExecutionListener listener : serverPluginManager.get( SetupStepsExecutionListener.class ) )
        {
            // A failing listener is logged and does not stop the others from being notified.
            try
            {
                listener.setupCompleted( abdicated );
            }
            catch( Exception e )
            {
                SetupLogger.LOGGER.error( e );
            }
        }
        SetupLogger.LOGGER.info( "[control] Notified setup completed listeners" );
    }

    /**
     * Load the {@link SetupExecutionChain} from configuration. If no chain exists or the existing one is not
     * compatible, the chain is newly created.
     *
     * @return Loaded chain of the existing setup.
     */
    private SetupExecutionChain loadSetupChain()
    {
        String chain = (String)SETUP_CHAIN_KEY.getCurrent();
        if( chain == null )
        {
            SetupLogger.LOGGER.info( "[control] No setup chain exists, starting new one." );
            return new SetupExecutionChain();
        }
        try
        {
            // Unreadable JSON makes a fresh, active chain instead of failing.
            SetupExecutionChain loadedChain = new Json().fromJson( chain, SetupExecutionChain.class, new HashMap<>() );
            SetupLogger.LOGGER.info( "[control] Loaded existing setup chain" );
            return loadedChain;
        }
        catch( JsonException e )
        {
            SetupLogger.LOGGER.info( "[control] Existing setup chain is not compatible, starting a new one" );
            return new SetupExecutionChain();
        }
    }

    /**
     * The current active steps-chain to make sure that steps are not double executed.
     *
     */
    @JsonData
    public static class SetupExecutionChain
    {

        /**
         * Initially an empty list that gets filled up with the currently used uuids.
         */
        private List<String> uuids;

        /**
         * Containing all steps that were executed in this setup chain. Some steps require execution each time, so
         * take a look on {@link SetupStep.ExecutionRestriction} of that step.
         */
        private Set<String> executedSteps;

        /**
         * All post execution messages. They should only contain minimal information that should be shown after setup.
         */
        private PostExecutionInfos postExecutionInfos;

        /**
         * Meta data that can be used by steps for storing information.
         */
        private Map<String, String> metaData;

        private boolean activeSetup;

        /**
         * Create a new {@link SetupExecutionChain}.
         */
        public SetupExecutionChain()
        {
            // A new chain always starts as an active setup.
            this.activeSetup = true;
            this.uuids = new ArrayList<>();
            this.executedSteps = new HashSet<>();
            this.postExecutionInfos = new PostExecutionInfos();
            this.metaData = new HashMap<>();
        }

        /**
         * Save this instance to configuration.
         */
        public void save()
        {
            String chainJson = new Json().toJson( this );
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            config.put( SETUP_CHAIN_KEY.getKey(), chainJson );
        }

        /**
         * Get meta data that can be used by a step during each step.
         *
         * @return Data if a step want to add to the chain.
         */
        public Map<String, String> getMetaData()
        {
            return metaData;
        }

        /**
         * Get all post execution infos for server startup messages.
         *
         * @return all execution infos of this chain.
         */
        public PostExecutionInfos getPostExecutionInfos()
        {
            return postExecutionInfos;
        }

        /**
         * Get all uuids that have done something in the current setup-chain.
         *
         * @return all uuids registered during this setup.
         */
        public List<String> getUuids()
        {
            return uuids;
        }

        /**
         * Get all step keys that were already executed in this setup chain.
         *
         * @return executed step keys
         */
        public List<String> getExecutedSteps()
        {
            // A copy; changes to it do not reach the chain.
            return new ArrayList<>( executedSteps );
        }

        /**
         * Return whether the irreversible migration was acknowledged in the meta data of this chain.
         *
         * @return true if the irreversible migration was acknowledged.
         */
        public boolean performIrreversibleMigrationAcknowledged()
        {
            // Only the key's presence counts; its value is never read.
            return getMetaData().containsKey( "performIrreversibleMigration" );
        }

        /**
         * Mark the irreversible migration as acknowledged in the meta data of this chain.
         */
        public void acknowledgeIrreversibleMigration()
        {
            getMetaData().put( "performIrreversibleMigration", "true" );
        }

    }

    @Override
    public void executionStarted( List<StepKey> todo )
    {
        // Set first so the checker thread skips its checks during the run.
        executionRunning = true;
        SetupExecutionChain chain = getCURRENT();
        chain.activeSetup = true;
        chain.save();
    }

    @Override
    public void executionPhaseFinished( boolean restartRequired, List<StepKey> stepKeys ) throws Exception
    {
        List<String> stepKeysStr = stepKeys.stream().map( StepKey::toString ).collect( Collectors.toList());

        // in setup chain
        setupChain.executedSteps.addAll( stepKeysStr );

        // in configuration
        Set<String> executedSteps = executedStepsValue.get();
        executedSteps.addAll( stepKeysStr );
        Configuration cfg = ConfigurationManager.getInstance().getCurrent();
        cfg.put( SETUP_EXECUTED_STEPS_KEY, new Json().toJson( executedSteps ) );
    }

    @Override
    public void executionFailed( String failedStepMessage, Throwable throwable, List<StepKey> stepKeys )
    {
        List<String> stepKeysStr = stepKeys.stream().map( StepKey::toString ).collect( Collectors.toList());

        // in setup chain
        setupChain.executedSteps.addAll( stepKeysStr );

        // in configuration
        Set<String> executedSteps = executedStepsValue.get();
        executedSteps.addAll( stepKeysStr );
        Configuration cfg = ConfigurationManager.getInstance().getCurrent();
        cfg.put( SETUP_EXECUTED_STEPS_KEY, new Json().toJson( executedSteps ) );

        setupChain.save();
        executionRunning = false;
    }

    /**
     * Called when all plugins are initialized. Updates the setup state in a separate thread and marks this controller
     * as initialized.
     */
    public void initFinished()
    {
        // Without init nothing starts, and waiters time out after 60 seconds.
        if( stepsRepository != null )
        {
            // update the setup state in an own thread
            new Thread( "Setup Wizard Init" )
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Runs before initialized is set. getAllActiveSteps calls
                        // waitForInitialization, which returns at once only because of the
                        // thread-name check.
                        updateSetupState( true );
                        // Set under the monitor with notifyAll so that threads waiting in
                        // waitForInitialization wake up.
                        synchronized( ExecutionChainCtrl.this )
                        {
                            initialized = true;
                            ExecutionChainCtrl.this.notifyAll();
                        }
                    }
                    catch( Throwable t )
                    {
                        SetupLogger.LOGGER.fatal(
                                                  "[control] Setup Initialization faced a fatal problem. Probably a step threw an unexpected error. Setup cannot be executed if a step cannot determine whether it needs execution or not. See stacktrace below." );
                        SetupLogger.LOGGER.fatal( t );
                        initialized = false;
                        // Ends the init thread, so initialized never becomes true. Every later
                        // waiter gets a thread dump and an IllegalStateException after 60 seconds.
                        throw t;
                    }
                }
            }.start();
        }
    }

    /**
     * Saves the versions of the loaded plugins to the configuration as the last migrated versions.<br>
     * Versions of plugins that are not loaded are retained.
     */
    @SuppressWarnings("unchecked")
    private void saveMigratedPluginVersions()
    {
        Configuration cfg = ConfigurationManager.getInstance().getCurrent();
        ServerPluginManager spm = ServerPluginManager.getInstance();

        // Copied so that versions of plugins that are not loaded are kept. Loaded plugins
        // overwrite their entries.
        Map<String, String> migratedVersions = new HashMap<>( LAST_MIGRATED_PLUGIN_VERSIONS.get() );
        for( String id : spm.getLoadedPlugins() )
        {
            migratedVersions.put( id, spm.getPluginDescription( id ).getVersionString() );
        }

        cfg.put( ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS.getKey(), new Json().toJson( migratedVersions ) );
    }

    /**
     * Wait for {@link #initFinished()} to complete the initialization.
     */
    private void waitForInitialization()
    {
        // if we call this method within the init thread we would stay forever in the wait.
        if( initialized || Thread.currentThread().getName().equals( "Setup Wizard Init" ) )
        {
            return;
        }

        synchronized( this )
        {
            // Rechecked under the monitor, because initialization may have finished after the
            // unsynchronized check.
            if( !initialized )
            {
                try
                {
                    SetupLogger.LOGGER.info( "Wait for Server Initialization to complete" );
                    // Returns on notifyAll or after 60 seconds. The flag is checked again below
                    // because the wait does not tell which happened.
                    wait( 60_000 );
                }
                catch( InterruptedException e )
                {
                    throw new IllegalStateException( e );
                }
                if( !initialized )
                {
                    try
                    {
                        StringWriter sw = new StringWriter( 500 );
                        ThreadUtils.threadDump( sw );
                        SetupLogger.LOGGER.error( sw.toString() );
                    }
                    catch( IOException e )
                    {
                        SetupLogger.LOGGER.fatal( e );
                    }
                    throw new IllegalStateException(
                            "Initialization of setup takes too long. See preceding thread dump and check what the 'Setup Wizard Init' is doing or check logfile for where it crashed." );
                }
            }
        }
    }

    /**
     * Get the currently accepted UUID's for performing setup actions.
     *
     * @return all currently accepted UUIDS. Usually a set of the existing setup-chain uuids and the current uuid.
     */
    public Set<String> getCurrentlyValidUUIDs()
    {
        // The union of all UUIDs of this chain and the current UUID.
        Set<String> validUuids = new HashSet<>();
        validUuids.addAll( getCURRENT().getUuids() );
        validUuids.add( uuidChecker.getUuidString() );
        return validUuids;
    }
}
