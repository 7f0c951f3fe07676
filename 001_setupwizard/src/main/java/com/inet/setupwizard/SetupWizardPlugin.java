/*
 * Wires the setup wizard into the plugin lifecycle. The static initializer adds the SetupWizard
 * loggers, the legacy config migrator and the shared file logger once per class load.
 * registerExtension registers vetoes, listeners, migrations and steps, and creates either the
 * remote-gui servlet with its bundled JS/CSS or a status servlet, depending on whether remotegui
 * is loaded. init then gathers every registered SetupStep into a StepsRepository, builds the
 * executor and hands it to the chain controller, auto executor and restore manager. It must run
 * after registerExtension, because it uses the servlet, JS bundle and restore manager created
 * there.
 */
package com.inet.setupwizard;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.http.PluginServlet;
import com.inet.logging.CoreLoggers;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.ConfigurationBackupVeto;
import com.inet.maintenance.api.restore.RestoreSetupExtension;
import com.inet.plugin.Executable;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.veto.VetoPower;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.setupwizard.basicsteps.permissions.UserManagerAdminPermissionMigrationStep;
import com.inet.setupwizard.basicsteps.persistence.CheckTempPersistenceListener;
import com.inet.setupwizard.basicsteps.persistence.appdatawritable.CheckAppDataWritableStep;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationMigrator;
import com.inet.setupwizard.basicsteps.plugins.migrator.CoWorkPluginMigration;
import com.inet.setupwizard.basicsteps.plugins.migrator.DiscordPluginMigration;
import com.inet.setupwizard.basicsteps.plugins.migrator.FTPPluginMigration;
import com.inet.setupwizard.basicsteps.plugins.migrator.InstallActivatedPlugins2110;
import com.inet.setupwizard.basicsteps.plugins.migrator.ParserDOCXPluginMigration;
import com.inet.setupwizard.basicsteps.plugins.migrator.ParserPDFPluginMigration;
import com.inet.setupwizard.basicsteps.plugins.migrator.ReplaceGPTPluginWithAIPlugin;
import com.inet.setupwizard.basicsteps.plugins.migrator.WebAPIPluginMigration;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataFileToConfigMigrator;
import com.inet.setupwizard.execution.SetupStepsExecutor;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.execution.chain.LegacyConfigMigrator;
import com.inet.setupwizard.execution.pluginupdate.PluginsUpdateVeto;
import com.inet.setupwizard.execution.serverrestart.DefaultServerRestarter;
import com.inet.setupwizard.execution.serverrestart.ProcessServerRestarter;
import com.inet.setupwizard.execution.serverrestart.ServerRestarter;
import com.inet.setupwizard.remotemodule.SetupRemoteModule;
import com.inet.setupwizard.restore.RestoreSetupManager;
import com.inet.setupwizard.servicemethods.SetupUuidProvider;
import com.inet.theme.server.ThemeResource;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Plugin class of the setupwizard plugin.
 */
@PluginInfo( id = "setupwizard", //
              dependencies = "", //
              optionalDependencies = "webserver;theme;remotegui;maintenance", //
              group = "system", flags = "core", //
              version = "26.10.199", //
              packages = "com.inet.setupwizard.api;com.inet.setupwizard.basicsteps", //
              icon = "com/inet/setupwizard/remotemodule/setup_96.png" )
public class SetupWizardPlugin implements ServerPlugin
{

    public static final String PLUGIN_ID = "setupwizard";

    /**
     * The logger the other classes in this package write to, including AutoExecutor's
     * "[Auto-Execute]" lines.
     */
    public static final Logger LOGGER = SetupLogger.LOGGER;

    public static final I18nMessages MSG = new I18nMessages( "com.inet.setupwizard.i18n.Translations", SetupWizardPlugin.class );

    /**
     * Client-side strings; addMessages bundles them into setupWizardCore.js.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.setupwizard.resources.i18n.LanguageResources",
                                                                    SetupWizardPlugin.class );

    /**
     * Created eagerly, but usable only after initWithRemoteGui or initWithoutRemoteGui has called
     * its init; chainCtrl receives it in init.
     */
    private AutoExecutor autoExecutor = new AutoExecutor();

    /**
     * Set only in the remotegui branch of registerExtension; initWithRemoteGui dereferences it,
     * and the two branch on the same check.
     */
    private SetupServlet setupServlet;

    private SetupVetoPower vetoer = new SetupVetoPower();

    /**
     * Registered as a VetoPower only with pluginstore.client and without pluginstore.server, yet
     * always passed to chainCtrl, and its releaseVeto to the restore manager.
     */
    private PluginsUpdateVeto pluginUpdate = new PluginsUpdateVeto();

    /**
     * Registered as both a plugin-manager and an execution listener; it receives the executor only
     * in init.
     */
    private ExecutionChainCtrl chainCtrl = new ExecutionChainCtrl();

    /**
     * Built in registerExtension; init appends each step's controller.js to it.
     */
    private FileCombiner.CombinedFile jsFile;

    /**
     * Static because the static initializer creates it, so logging to file begins at class load,
     * before any plugin method runs.
     */
    private static SetupFileLogger fileLogger;

    /**
     * Set only when remotegui is not loaded; initWithoutRemoteGui relies on it.
     */
    private NoRemoteGuiServlet setupStatusServlet;

    /**
     * Null until initExecution runs; the initFinished listener and chainCtrl.init both rely on it.
     */
    private SetupStepsExecutor executor;

    /**
     * Non-null only when the maintenance plugin is loaded; it decides whether a restore forces
     * auto-execution.
     */
    RestoreSetupManager restoreSetup;

    static
    {
        CoreLoggers.addLoggers( "SetupWizard" );
        // Runs again in init, so the log level is set both at class load and at plugin start.
        SetupStepsExecutor.ensureLogLevel();
        ConfigurationManager.getInstance().addConfigurationMigrator( new LegacyConfigMigrator() );
        // Constructed once; its constructor decides by environment and mode whether a log file is
        // opened.
        fileLogger = new SetupFileLogger();
    }

    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        // register the restore setup manager if the maintenance plugin is loaded
        spm.runIfPluginLoaded( "maintenance", () -> new Executable()
        {
            @Override
            public void execute()
            {
                restoreSetup = new RestoreSetupManager();
                spm.register( RestoreSetupExtension.class, restoreSetup );
                spm.register( SetupStepsExecutionListener.class, restoreSetup );
                spm.register( PluginActivationInformation.class, restoreSetup );
                // Supplies the four configuration keys that hold setup state to the backup veto;
                // the double-brace initializer builds a new anonymous HashSet on each call.
                spm.register( ConfigurationBackupVeto.class, () -> {
                    return new HashSet<>()
                    {{
                        add( ExecutionChainCtrl.SETUP_CHAIN_KEY.getKey() );
                        add( ExecutionChainCtrl.SETUP_EXECUTED_STEPS_KEY.getKey() );
                        add( ConfigKey.SETUP_PROXY_METADATA.getKey() );
                        add( ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS.getKey() );
                    }};
                } );
            }
        } );

        spm.register( VetoPower.class, vetoer );
        // The plugin-update veto applies only where plugins come from a remote store client, not
        // from a local store server.
        if( !spm.isPluginLoaded( "pluginstore.server" ) && spm.isPluginLoaded( "pluginstore.client" ) )
        {
            spm.register( VetoPower.class, pluginUpdate );
        }

        // The remote-gui path gets the servlet, the JS/CSS bundles, the theme resource, the file
        // logger registration and the app-data check step; the other path gets only the status
        // servlet.
        if( isRemoteGuiLoaded( spm ) )
        {
            new Runnable()
            {
                @Override
                public void run()
                {
                    // getClass() is the anonymous Runnable, which shares the plugin's package, so
                    // relative names like "resources/css/setupWizard.less" resolve inside
                    // com/inet/setupwizard.
                    Class<?> pluginClass = getClass();

                    setupServlet = new SetupServlet();
                    spm.register( PluginServlet.class, setupServlet );
                    spm.register( ServerPluginManagerListener.class, setupServlet );

                    // js files for frontend
                    jsFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                    jsFile.add( pluginClass, "resources/js/app.js" );
                    jsFile.add( pluginClass, "resources/js/setupWizardCtrl.js" );
                    jsFile.add( pluginClass, "resources/js/stuff.js" );
                    jsFile.add( pluginClass, "resources/js/executionCtrl.js" );
                    jsFile.addMessages( MSG_CLIENT );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", "setupWizardCore.js", jsFile ) );

                    // css file
                    FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", cssFile ) );
                    cssFile.add( pluginClass, "resources/css/setupWizard.css" );
                    if( spm.isPluginLoaded( "theme" ) )
                    {
                        spm.register( ThemeResource.class,
                                      new ThemeResource( 100, "remotegui",
                                                         pluginClass.getResource( "resources/css/setupWizard.less" ) ) );
                    }

                    fileLogger.register( spm );

                    // Same webserver test as in init, which creates its own restarter for the
                    // executor.
                    ServerRestarter restarter = isWebserverLoaded( spm ) ? new ProcessServerRestarter()
                                                                         : new DefaultServerRestarter();

                    // The app-data writability step exists only with the remote GUI.
                    spm.register( SetupStep.class, new CheckAppDataWritableStep( restarter ) );

                    SetupRemoteModule.registerModule( spm, chainCtrl );
                }
            }.run();
        }
        else
        {
            setupStatusServlet = new NoRemoteGuiServlet();
            spm.register( PluginServlet.class, setupStatusServlet );
            spm.register( SetupStepsExecutionListener.class, new SetupStepsExecutionListener()
            {
                @Override
                public void setupCompleted( boolean serverWillRestart )
                {
                    // After completion, the status servlet reports the GUI as available only if
                    // some registered step still has pending tasks.
                    setupStatusServlet.setRemoteGuiAvailable( ServerPluginManager.getInstance().get( SetupStep.class ).stream().anyMatch( step -> step.hasPendingTasks() ) );
                }
            } );
        }
        // temp persistence check listener
        spm.register( SetupStepsExecutionListener.class, new CheckTempPersistenceListener() );
        // Forwards the plugin manager's end of initialization to the executor created in init.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {

            @Override
            public void initFinished()
            {
                // Relies on init having already assigned executor. If it is still null here,
                // this call throws a NullPointerException.
                executor.initFinished();
            }
        } );

        spm.register( ServerPluginManagerListener.class, chainCtrl );
        spm.register( SetupStepsExecutionListener.class, chainCtrl );

        // Registered unconditionally, so user-manager waiting applies with or without the remote
        // GUI.
        spm.register( ServerPluginManagerListener.class, UserManagerWait.listener() );

        spm.register( PluginActivationInformation.class, new WebAPIPluginMigration() );
        spm.register( PluginActivationInformation.class, new DiscordPluginMigration() );
        spm.register( PluginActivationInformation.class, new CoWorkPluginMigration() );
        spm.register( PluginActivationInformation.class, new InstallActivatedPlugins2110() );
        spm.register( PluginActivationInformation.class, new ReplaceGPTPluginWithAIPlugin() );
        spm.register( PluginActivationInformation.class, new FTPPluginMigration() );
        spm.register( PluginActivationInformation.class, new ParserPDFPluginMigration() );
        spm.register( PluginActivationInformation.class, new ParserDOCXPluginMigration() );
        // The PluginActivationInformation entries above, plus the restore manager's, are
        // registered for PluginActivationMigrator, which runs as a setup step.
        spm.register( SetupStep.class, new PluginActivationMigrator() );

        spm.register( SetupStep.class, new UserManagerAdminPermissionMigrationStep() );

        // Given the base directory so the proxy metadata file is resolved there rather than from a
        // user-supplied path.
        ConfigurationManager.getInstance().addConfigurationMigrator( new ProxySetupMetaDataFileToConfigMigrator( getBasePath() ) );
    }

    @SuppressWarnings("unused")
    @Override
    public void init( ServerPluginManager spm )
    {
        SetupStepsExecutor.ensureLogLevel();
        LOGGER.debug( "SetupLogger in debug mode" );

        // Read at init time, so it includes steps that any plugin registered during
        // registerExtension.
        List<SetupStep<?>> steps = toStepList( ServerPluginManager.getInstance().get( SetupStep.class ) );
        StepsRepository stepsRepository = new StepsRepository( steps );
        SetupUuidProvider setupUuidProvider = new SetupUuidProvider();

        if( isWebserverLoaded( spm ) )
        {
            initExecution( spm, stepsRepository, new ProcessServerRestarter(), setupUuidProvider );
        }
        else
        {
            LOGGER.info( "No Webserver Plugin available (Application Server)." );
            initExecution( spm, stepsRepository, new DefaultServerRestarter(), setupUuidProvider );
        }
        // Must follow initExecution, because executor is created there and passed in here.
        chainCtrl.init( stepsRepository, autoExecutor, fileLogger, setupUuidProvider, vetoer, executor, pluginUpdate,
                        GlobalBannerManager.getInstance() );

        // Runs after chainCtrl.init, so the restore manager gets a ready chain controller and
        // executor; releaseVeto lets it lift the plugin-update veto.
        if( this.restoreSetup != null )
        {
            restoreSetup.configure( stepsRepository, chainCtrl, executor, pluginUpdate::releaseVeto );
        }
    }

    /**
     * Branches on the same remotegui check as registerExtension, so each branch finds the fields
     * it needs.
     */
    private void initExecution( ServerPluginManager spm, StepsRepository stepsRepository, ServerRestarter serverRestarter,
                                SetupUuidProvider setupUuidProvider )
    {
        if( isRemoteGuiLoaded( spm ) )
        {
            LOGGER.info( "Remote gui plugin loaded" );
            initWithRemoteGui( spm, stepsRepository, serverRestarter, setupUuidProvider );
        }
        else
        {
            LOGGER.info( "No remote gui plugin loaded" );
            initWithoutRemoteGui( spm, stepsRepository, serverRestarter );
        }
    }

    private void initWithRemoteGui( ServerPluginManager spm, StepsRepository stepsRepository, ServerRestarter serverRestarter,
                                    SetupUuidProvider setupUuidProvider )
    {
        executor = new SetupStepsExecutor( stepsRepository, serverRestarter, chainCtrl );
        setupServlet.initialize( executor, stepsRepository, fileLogger, serverRestarter, setupUuidProvider, chainCtrl );
        // Adds each step's own controller.js to the frontend bundle, after the core scripts.
        addStepResources( stepsRepository.allSteps(), jsFile );

        // Passed as a method reference, so the restore state is read afresh on every autoExecute
        // call.
        autoExecutor.init( executor, stepsRepository, chainCtrl, this::isRestoreRunning );
    }

    private void initWithoutRemoteGui( ServerPluginManager spm, StepsRepository stepsRepository,
                                       ServerRestarter serverRestarter )
    {
        executor = new SetupStepsExecutor( stepsRepository, serverRestarter, chainCtrl );
        // Any step with pending tasks marks the remote GUI as needed, e.g. one pending step of
        // five gives count 1 > 0, so true.
        setupStatusServlet.setRemoteGuiAvailable( stepsRepository.allSteps().stream().filter( SetupStep::hasPendingTasks ).count() > 0 );

        autoExecutor.init( executor, stepsRepository, chainCtrl, this::isRestoreRunning );
    }

    private boolean isRestoreRunning()
    {
        // False without the maintenance plugin; otherwise true only when the restore manager
        // reports its required plugins present.
        return this.restoreSetup != null && this.restoreSetup.hasRequiredPlugins();
    }

    private boolean isWebserverLoaded( ServerPluginManager spm )
    {
        return spm.isPluginLoaded( "webserver" );
    }

    private boolean isRemoteGuiLoaded( ServerPluginManager spm )
    {
        return spm.isPluginLoaded( "remotegui" );
    }

    @SuppressWarnings("unchecked")
    private List<SetupStep<?>> toStepList( List<SetupStep> steps )
    {
        // Copies the raw list into a typed one of the same size; the element references are
        // unchanged.
        List<SetupStep<?>> res = new ArrayList<>( steps.size() );
        for( SetupStep<?> step : steps )
        {
            res.add( step );
        }
        return res;
    }

    /**
     * Returns the absolute path of the base directory, or of the working directory if the base directory is not a file.
     * The return value is never null.
     * 
     * @return the absolute base path, never null.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private @Nonnull Path getBasePath()
    {
        ResourceFile base = BaseLocator.getBaseDirectory();
        // Paths.get("") plus toAbsolutePath yields the working directory, which keeps the result
        // non-null when the base is not a plain file.
        return Paths.get( base instanceof FileResourceFile ? base.getAbsolutePath() : "" ).toAbsolutePath();
    }

    /**
     * Nothing to reset; the file logger is reset only on uninstall.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    private void addStepResources( List<SetupStep<?>> steps, FileCombiner.CombinedFile js )
    {
        // Each step may ship a controller.js; a null URL means the step has none and is skipped.
        String resourceName = "controller.js";
        for( SetupStep<?> setupStep : steps )
        {
            URL url = setupStep.resourceURL( resourceName );
            if( url != null )
            {
                js.add( url );
            }
        }
    }

    @Override
    public void uninstall( boolean isFullUninstall )
    {
        // Deletes the setup log before the stored chain is cleared, so no log file outlives the
        // uninstalled setup state.
        fileLogger.reset();
        // delete the setup chain data
        ConfigurationManager.getInstance().getCurrent().put( ExecutionChainCtrl.SETUP_CHAIN_KEY.getKey(), null );
    }
}
