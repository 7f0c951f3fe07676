/*
 * Wires the setup wizard into the server in two phases: registerExtension registers vetoes,
 * migrators, servlets, listeners and client resources, and init later builds the step repository
 * and the execution controller. Which pieces exist depends on whether the remote GUI plugin is
 * loaded: with it, a setup servlet and a combined script and CSS bundle are created; without it,
 * only a pending-tasks servlet is registered. Fields set during registerExtension (setupServlet,
 * scriptFile, pendingServlet) are used by init, so init depends on registerExtension having run
 * first. The auto executor, vetoes and controller are all handed to the execution chain at the end
 * of init.
 */
package com.inet.setupwizard;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.logging.CoreLoggers;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.ConfigurationBackupVeto;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.veto.VetoPower;
import com.inet.remote.gui.RemoteGuiServerPlugin;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.setupwizard.basicsteps.persistence.CheckTempPersistenceListener;
import com.inet.setupwizard.basicsteps.persistence.appdatawritable.CheckAppDataWritableStep;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.LongPersistenceValueToUserFieldMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.setupwizard.basicsteps.plugins.migrator.CoWorkPluginMigration;
import com.inet.setupwizard.basicsteps.plugins.migrator.DiscordPluginMigration;
import com.inet.setupwizard.basicsteps.plugins.migrator.InstallActivatedPlugins2110;
import com.inet.setupwizard.basicsteps.plugins.migrator.ReplaceGPTPluginWithAIPlugin;
import com.inet.setupwizard.basicsteps.plugins.migrator.WebAPIPluginMigration;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataFileToConfigMigrator;
import com.inet.setupwizard.execution.SetupExecutionController;
import com.inet.setupwizard.execution.chain.ChainConfigMigrator;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.execution.pluginupdate.PluginUpdateVeto;
import com.inet.setupwizard.execution.serverrestart.ApplicationServerRestart;
import com.inet.setupwizard.execution.serverrestart.ServerRestartStrategy;
import com.inet.setupwizard.execution.serverrestart.WebServerRestart;
import com.inet.setupwizard.remotemodule.RemoteModuleRegistrar;
import com.inet.setupwizard.servicemethods.ServiceMethods;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.shared.plugins.theme.server.ThemeServerPlugin;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressWarnings("nls")
@PluginInfo(id = SetupWizardPlugin.PLUGIN_ID, group = "system", version = "24.4.338", icon = "com/inet/setupwizard/remotemodule/setup_96.png", 
            optionalDependencies = "webserver;theme;remotegui;maintenance", packages = "com.inet.setupwizard.api;com.inet.setupwizard.basicsteps", 
            dependencies = "", flags = "core")
public class SetupWizardPlugin implements ServerPlugin {

    /**
     * The id of this plugin
     */
    public static final String PLUGIN_ID = "setupwizard";

    /** The logger */
    public static final Logger LOGGER = SetupLogger.LOGGER;

    /** The localization messages */
    public static final I18nMessages MSG = new I18nMessages("com.inet.setupwizard.i18n.Translations", SetupWizardPlugin.class);

    /** The localization messages used on client */
    public static final I18nMessages MSG_CLIENT = new I18nMessages("com.inet.setupwizard.resources.i18n.LanguageResources", SetupWizardPlugin.class);

    static {
        // Runs once, when the class is loaded and before any instance method, so the logger
        // category and controller setup are available from the start.
        CoreLoggers.addLoggers( "SetupWizard" );
        SetupExecutionController.initialize();
    }

    /**
     * Created only in the remote GUI branch of registerExtension; setupStepsWithRemoteGui calls
     * setup on it, which relies on the same loaded-plugin check giving the same answer in both
     * phases.
     */
    private SetupServlet setupServlet;

    /**
     * Filled with the fixed wizard scripts in registerExtension, then extended in init by
     * addControllerScripts with each step's controller script.
     */
    private CombinedFile scriptFile;

    /**
     * Created empty here and wired with controller, repository and chain in init, before being
     * passed to executionChain.init.
     */
    private AutoExecutor autoExecutor = new AutoExecutor();

    private SetupVeto vetoPower = new SetupVeto();

    private PluginUpdateVeto pluginUpdateVeto = new PluginUpdateVeto();

    private ExecutionChainCtrl executionChain = new ExecutionChainCtrl();

    /**
     * Stays null until init runs setupSteps; the backup veto checks for null, but the initFinished
     * listener dereferences it directly.
     */
    private SetupExecutionController executionController;

    /**
     * Static so the one registrar created in the static block is shared by registration, init and
     * uninstall.
     */
    private static SetupRegistrar setupRegistrar;

    /**
     * Exists only when the remote GUI plugin is not loaded; both registerExtension and
     * setupStepsWithoutRemoteGui assume that branch was taken.
     */
    private SetupPendingServlet pendingServlet;

    static {
        // load configuration migrator at early point to avoid interferences with other migrations
        ConfigurationManager.getInstance().addConfigurationMigrator(new ChainConfigMigrator());
        // Created after the chain configuration migrator has been added, in the same static block.
        setupRegistrar = new SetupRegistrar();
    }

    @Override
    public void registerExtension(final ServerPluginManager spm) {
        // The general setup veto is registered on every path, unlike the plugin update veto below.
        spm.register(VetoPower.class, vetoPower);
        //the plugin update veto is only registered if pluginstore.client is present but pluginstore.server is not
        if (!spm.isPluginLoaded("pluginstore.server") && spm.isPluginLoaded("pluginstore.client")) {
            spm.register(VetoPower.class, pluginUpdateVeto);
        }

        if (isRemoteGuiLoaded(spm)) {
            // The anonymous Runnable is run immediately on the current thread, so its body
            // executes as plain inline code of this method.
            new Runnable() {

                @Override
                public void run() {
                    // Maps the per-user module priority file under the Profile folder onto the
                    // remote GUI user field.
                    spm.register(PersistenceUserFolderMigrator.class, new StringPersistenceValueToUserFieldMigrator(Paths.get("Profile", "remotegui_modulepriority.string"),
                                                                                                                    RemoteGuiServerPlugin.USERFIELD_REMOTEGUI_MODULEPRIORITIES));
                    // Registered with no target field and a migrate override that does nothing, so
                    // this file is claimed by a migrator but no data reaches the user.
                    spm.register(PersistenceUserFolderMigrator.class, new StringPersistenceValueToUserFieldMigrator(Paths.get("Profile", "webrpc_viewconfig.string"), null) {

                        @Override
                        public void migrate(Path filetoMigrate, GUID userFolder, MutableUserData target) throws IOException {
                            // the value is not transferred to the user data
                        }
                    });
                    // Same pattern as the previous migrator, for a long-valued file.
                    spm.register(PersistenceUserFolderMigrator.class, new LongPersistenceValueToUserFieldMigrator(Paths.get("Profile", "LastSync.long"), null) {

                        @Override
                        public void migrate(Path filetoMigrate, GUID userFolder, MutableUserData target) throws IOException {
                            // the value is not transferred to the user data
                        }
                    });

                    // The same servlet instance serves requests and receives plugin manager
                    // events, so both registrations must use this one object.
                    setupServlet = new SetupServlet();
                    spm.register(PluginServlet.class, setupServlet);
                    spm.register(ServerPluginManagerListener.class, setupServlet);

                    // getClass here is the anonymous Runnable, which lies in this package, so
                    // relative resource paths such as resources/js/app.js resolve against
                    // com/inet/setupwizard.
                    Class<?> clazz = getClass();
                    // Scripts are added in a fixed order and concatenated into one file; client
                    // translation messages are appended last.
                    scriptFile = new CombinedFile("application/x-javascript; charset=utf-8");
                    scriptFile.add(clazz, "resources/js/app.js");
                    scriptFile.add(clazz, "resources/js/setupWizardCtrl.js");
                    scriptFile.add(clazz, "resources/js/stuff.js");
                    scriptFile.add(clazz, "resources/js/executionCtrl.js");
                    scriptFile.addMessages(MSG_CLIENT);
                    // Published under the remotegui module as setupWizardCore.js; init may still
                    // append step controller scripts to this same object.
                    CombinedFileDescription fileDescription = new CombinedFileDescription("remotegui", "setupWizardCore.js", scriptFile);
                    spm.register(CombinedFileDescription.class, fileDescription);

                    CombinedFile cssFile = new CombinedFile("text/css; charset=utf-8");
                    // The CSS file is registered before its content is added; since the same
                    // CombinedFile object is registered, the later add still lands in the
                    // published file.
                    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", cssFile));
                    cssFile.add(clazz, "resources/css/setupWizard.css");

                    // Theme resources and theme-related user migrators make sense only when the
                    // theme plugin is present.
                    if (spm.isPluginLoaded("theme")) {
                        spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", clazz.getResource("resources/css/setupWizard.less")));
                        spm.register(PersistenceUserFolderMigrator.class,
                                     new StringPersistenceValueToUserFieldMigrator(Paths.get("themeing", "themename.string"), ThemeServerPlugin.USER_FIELD_THEMENAME));
                        spm.register(PersistenceUserFolderMigrator.class,
                                     new StringPersistenceValueToUserFieldMigrator(Paths.get("themeing", "themecolors.string"), ThemeServerPlugin.USER_FIELD_THEMECOLORS));
                    }

                    setupRegistrar.register(spm);

                    // Chosen with the same webserver check that init uses, so the appdata check
                    // step and the controller share the same restart behavior.
                    ServerRestartStrategy restartStrategy;
                    if (isWebserverLoaded(spm)) {
                        restartStrategy = new WebServerRestart();
                    } else {
                        restartStrategy = new ApplicationServerRestart();
                    }
                    spm.register(SetupStep.class, new CheckAppDataWritableStep(restartStrategy));

                    // Registers the wizard as a remote GUI module tied to the execution chain.
                    RemoteModuleRegistrar.register(spm, executionChain);
                }
            }.run();
        } else {
            //no remote gui module installed
            pendingServlet = new SetupPendingServlet();
            // Without the remote GUI, only this servlet reports whether setup work is still
            // pending.
            spm.register(PluginServlet.class, pendingServlet);

            spm.register(SetupStepsExecutionListener.class, new SetupStepsExecutionListener() {

                @Override
                public void setupCompleted(boolean serverWillRestart) {
                    // After every setup run, the pending flag is recomputed from all registered
                    // steps; it becomes true if any step still has pending tasks.
                    boolean hasPendingTasks = ServerPluginManager.getInstance().get(SetupStep.class).stream().anyMatch(step -> step.hasPendingTasks());
                    pendingServlet.setPendingTasks(hasPendingTasks);
                }
            });
        }
        spm.register(SetupStepsExecutionListener.class, new CheckTempPersistenceListener());
        spm.register(ServerPluginManagerListener.class, new ServerPluginManagerListener() {

            @Override
            public void initFinished() {
                // Fires after all plugins are initialized, by which time init should have assigned
                // the controller.
                executionController.initFinished();
            }
        });
        // The chain listens both to plugin manager events and to setup execution events, so it is
        // registered under both types.
        spm.register(ServerPluginManagerListener.class, executionChain);
        spm.register(SetupStepsExecutionListener.class, executionChain);
        spm.register(ServerPluginManagerListener.class, UserManagerWait.listener());

        if (spm.isPluginLoaded("maintenance")) {
            // The veto supplies a check that throws while the controller exists and is not in
            // standby, blocking a configuration backup during setup; before init assigns the
            // controller, no veto is raised.
            spm.register(ConfigurationBackupVeto.class, (ConfigurationBackupVeto)() -> () -> {
                // Reads the field once, so the null check and the state query use the same
                // controller.
                SetupExecutionController controller = executionController;
                if (controller != null) {
                    if (controller.getState().isStandby()) {
                        return;
                    }
                    throw new IllegalStateException(MSG.getMsg("ui.stard.maintenance.no"));
                }
            });
        }

        // Plugin activation migrations are registered unconditionally, each as a separate
        // PluginActivationInformation.
        spm.register(PluginActivationInformation.class, new WebAPIPluginMigration());
        spm.register(PluginActivationInformation.class, new DiscordPluginMigration());
        spm.register(PluginActivationInformation.class, new CoWorkPluginMigration());
        spm.register(PluginActivationInformation.class, new InstallActivatedPlugins2110());
        spm.register(PluginActivationInformation.class, new ReplaceGPTPluginWithAIPlugin());
        // The proxy migrator receives the resolved base directory so it can find its metadata
        // file.
        ConfigurationManager.getInstance().addConfigurationMigrator(new ProxySetupMetaDataFileToConfigMigrator(getBaseDirectoryPath()));
    }

    @Override
    public void init(ServerPluginManager pm) {
        // Called again here, in addition to the static initializer, at the start of init.
        SetupExecutionController.initialize();

        LOGGER.debug("SetupLogger in debug mode");

        // Copies the raw step list into a List<SetupStep<?>> so the repository gets a typed list
        // without altering the one the plugin manager returned.
        List<SetupStep<?>> setupSteps = copyStepList( ServerPluginManager.getInstance().get(SetupStep.class) );
        StepsRepository repository = new StepsRepository(setupSteps);

        ServiceMethods serviceMethods = new ServiceMethods();

        // Selects the restart strategy by webserver presence; the choice also decides how the
        // controller restarts after execution.
        if (isWebserverLoaded(pm)) {
            setupSteps(pm, repository, new WebServerRestart(), serviceMethods);
        } else {
            LOGGER.info("No Webserver Plugin available (Application Server).");
            setupSteps(pm, repository, new ApplicationServerRestart(), serviceMethods);
        }

        // Must come after setupSteps, which assigns executionController; calling it earlier would
        // pass null to the chain.
        executionChain.init(repository, autoExecutor, setupRegistrar, serviceMethods, vetoPower, executionController, pluginUpdateVeto);
    }

    private void setupSteps(ServerPluginManager spm, StepsRepository setupSteps, ServerRestartStrategy serverRestartStrategy,
                            ServiceMethods serviceMethods) {
        if (isRemoteGuiLoaded(spm)) {
            LOGGER.info("Remote gui plugin loaded");
            setupStepsWithRemoteGui(spm, setupSteps, serverRestartStrategy, serviceMethods);
        } else {
            LOGGER.info("No remote gui plugin loaded");
            setupStepsWithoutRemoteGui(spm, setupSteps, serverRestartStrategy);
        }
    }

    /**
     * Builds the controller, configures the servlet created during registerExtension, and adds
     * step scripts to the bundle.
     */
    private void setupStepsWithRemoteGui(ServerPluginManager spm, StepsRepository setupSteps, ServerRestartStrategy serverRestartStrategy,
                                         ServiceMethods serviceMethods) {
        // controller
        executionController = new SetupExecutionController(setupSteps, serverRestartStrategy, executionChain);

        // servlet
        setupServlet.setup(executionController, setupSteps, setupRegistrar, serverRestartStrategy, serviceMethods, executionChain);

        // add resources
        addControllerScripts(setupSteps.allSteps(), scriptFile);

        autoExecutor.initialize(executionController, setupSteps, executionChain);
    }

    /**
     * Without a GUI, setup state is exposed only through the pending servlet.
     */
    private void setupStepsWithoutRemoteGui(ServerPluginManager spm, StepsRepository setupSteps, ServerRestartStrategy serverRestartStrategy) {
        executionController = new SetupExecutionController(setupSteps, serverRestartStrategy, executionChain);
        // Counts steps reporting pending tasks; any count above zero marks setup as pending, for
        // example 2 gives true and 0 gives false.
        long pendingStepCount = setupSteps.allSteps().stream().filter(step -> step.hasPendingTasks()).count();
        pendingServlet.setPendingTasks(pendingStepCount > 0);
        autoExecutor.initialize(executionController, setupSteps, executionChain);
    }

    private boolean isWebserverLoaded(ServerPluginManager spm) {
        return spm.isPluginLoaded("webserver");
    }

    private boolean isRemoteGuiLoaded(ServerPluginManager spm) {
        return spm.isPluginLoaded("remotegui");
    }

    /**
     * Copies element by element because a raw List<SetupStep> cannot be cast to
     * List<SetupStep<?>>.
     */
    private List<SetupStep<?>> copyStepList(List<SetupStep> steps) {
        List<SetupStep<?>> copy = new ArrayList<>(steps.size());
        for (SetupStep step : steps) {
            copy.add(step);
        }
        return copy;
    }

    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private Path getBaseDirectoryPath() {
        ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
        // Only a file-system-backed base directory contributes its absolute path; any other kind
        // falls back to an empty path made absolute.
        return Paths.get(baseDirectory instanceof FileResourceFile ? baseDirectory.getAbsolutePath() : "").toAbsolutePath();
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    /**
     * Each step may ship a controller.js; steps whose resourceURL returns null add nothing to the
     * bundle.
     */
    private void addControllerScripts(List<SetupStep<?>> setupSteps, CombinedFile scriptFile) {
        String resourcePath = "controller.js";
        for (SetupStep step : setupSteps) {
            URL resourceUrl = step.resourceURL(resourcePath);
            if (resourceUrl != null) {
                scriptFile.add(resourceUrl);
            }
        }
    }

    @Override
    public void uninstall(boolean isFullUninstall) {
        // Resets the shared registrar and stores null under the setup chain key in the current
        // configuration.
        setupRegistrar.reset();
        ConfigurationManager.getInstance().getCurrent().put(ExecutionChainCtrl.SETUP_CHAIN_KEY.getKey(), null);
    }

}
