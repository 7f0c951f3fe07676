package com.inet.setupwizard.example;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.internal.NodeRestarter;
import com.inet.http.PluginServlet;
import com.inet.license.TrialLicenseServer;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.restore.RestorePluginRequirements;
import com.inet.maintenance.api.restore.RestoreSetupExtension;
import com.inet.maintenance.api.restore.RestoreSetupExtension.RestartHandoff;
import com.inet.maintenance.api.restore.RestoreSetupState;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep;
import com.inet.setupwizard.basicsteps.defaultwebserver.update.DefaultUpdateWebServerStep;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.setupwizard.basicsteps.persistence.user.AvatarMigratorFacade;
import com.inet.setupwizard.basicsteps.persistence.user.MigratePersistenceUserNameToIdStep;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToBinaryMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The example host: plays the host server's part for the setup wizard plug-in. It registers what a product would,
 * creates the plug-in, calls registerExtension, init and initFinished, watches the vetoes and serves every registered
 * {@link PluginServlet} at its path spec on 127.0.0.1.
 * <p>
 * Settings (system properties): {@code host.dataDir}, {@code host.plugins}, {@code host.availablePlugins},
 * {@code host.production}, {@code host.port}, {@code host.version}, {@code host.uninstall}, {@code restart.exitcode},
 * {@code example.steps}, {@code example.restorePlugins}; see the README.
 */
public class ExampleHost
{
    private static final Logger LOGGER = LogManager.getLogger( "ExampleHost" );

    /**
     * The handoff of the restore that the host was started for, or null.
     */
    private static RestartHandoff restoreHandoff;

    /**
     * @param args not used
     * @throws Exception if the host can't start
     */
    public static void main( String[] args ) throws Exception
    {
        if( Boolean.getBoolean( "host.uninstall" ) )
        {
            // the host uninstalls the plug-in: it is created as at a start and told so, then the host ends
            new SetupWizardPlugin().uninstall( true );
            return;
        }
        NodeRestarter.setRestartHook( () -> new Thread( () -> {
            // give the answer of the restart request time to reach the browser
            sleep( 1000 );
            System.exit( Integer.getInteger( "restart.exitcode", 0 ) );
        } ).start() );
        Server server = start();
        awaitRestore();
        server.join();
    }

    /**
     * Starts the plug-in and serves its servlets.
     * @return the started web server
     * @throws Exception if the host can't start
     */
    public static Server start() throws Exception
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // as the host's web server: the configured listener port, else host.port
        int port = ConfigKey.LISTENER_PORT.getCurrent();
        spm.register( ApplicationDescription.class,
                      new ApplicationDescription( "Example Server", new Version( System.getProperty( "host.version", "26.10.199" ) ),
                                                  port, "support@example.com",
                                                  SetupWizardPlugin.class.getResource( "remotemodule/setup_96.png" ),
                                                  "https://www.example.com/trial" ) );
        spm.register( VetoPower.class, new UserSearchIndexVetoPower() );
        List<String> steps = Arrays.asList( System.getProperty( "example.steps", "" ).split( "," ) );
        if( steps.contains( "license" ) )
        {
            // the example product can't run without a license and asks the trial license server for a trial key
            spm.register( SetupStep.class, new LicenseStep( new LicenseStepConfigChecker()
            {
                @Override
                protected boolean isMissingLicenseAnError()
                {
                    return true;
                }
            }, TrialLicenseServer::requestTrialLicenseKey,
                () -> Map.of( "os.name", System.getProperty( "os.name" ), "java.version", System.getProperty( "java.version" ) ) ) );
        }
        if( steps.contains( "permissions" ) )
        {
            spm.register( SetupStep.class, new SystemPermissionInitStep( Permission.valueOf( "guiaccess" ), Permission.valueOf( "userprofile" ) ) );
        }
        if( steps.contains( "usermigration" ) )
        {
            // the example product kept a language and a picture in each user folder, and no avatars elsewhere
            spm.register( PersistenceUserFolderMigrator.class,
                          new StringPersistenceValueToUserFieldMigrator( Paths.get( "Profile", "language.string" ), new UserField<>( "language" ) ) );
            spm.register( PersistenceUserFolderMigrator.class,
                          new StringPersistenceValueToBinaryMigrator( Paths.get( "Profile", "picture.png" ), new BinaryDataKey( "picture" ) ) );
            spm.register( SetupStep.class, new MigratePersistenceUserNameToIdStep( true, new AvatarMigratorFacade()
            {
                @Override
                public boolean haveAvatarToMigrate()
                {
                    return false;
                }

                @Override
                public void migrateAvatar( UserManager userManager )
                {
                }
            } ) );
        }
        if( steps.contains( "webserver" ) )
        {
            // the example product is installed in the base folder and keeps the proxy metadata in the configuration
            Path installationDir = Paths.get( BaseLocator.getBaseDirectory().getAbsolutePath() );
            PortChecker portChecker = new PortChecker();
            ProxySetupMetaDataInConfigurationIO metaDataIO = new ProxySetupMetaDataInConfigurationIO();
            WebServerStepInitialConfigurationCreator initialConfigCreator = new WebServerStepInitialConfigurationCreator( new ProxyConnectionRecognizer(), "example" );
            spm.register( SetupStep.class, new DefaultWebServerStep( installationDir, portChecker,
                                                                     new WebServerStepConfigurationUpdater( initialConfigCreator, metaDataIO, portChecker ),
                                                                     metaDataIO ) );
            spm.register( SetupStep.class, new DefaultUpdateWebServerStep( installationDir ) );
        }
        if( spm.isPluginLoaded( "pluginstore.client" ) )
        {
            // as the plug-in store client would: its step updates the plug-ins named in the configuration
            spm.register( SetupStep.class, new UpdatePluginsStep() );
        }

        // the maintenance plug-in's part of a restore: the plug-ins that the restored backup needs, from the handoff of a
        // restore that restarted the host, else from the setting; the handoff keeps them for the restart
        Path handoffFile = Paths.get( System.getProperty( "host.dataDir", "data" ), "restoreHandoff.txt" );
        String restorePlugins = System.getProperty( "example.restorePlugins", "" );
        if( Files.isRegularFile( handoffFile ) )
        {
            restorePlugins = Files.readString( handoffFile );
            Files.delete( handoffFile );
        }
        List<String> restoreIds = Arrays.asList( restorePlugins.split( "," ) );
        restoreHandoff = restorePlugins.isEmpty() || !spm.isPluginLoaded( "maintenance" ) ? null
                        : () -> Files.writeString( handoffFile, String.join( ",", restoreIds ) );
        if( restoreHandoff != null )
        {
            spm.register( RestorePluginRequirements.class, () -> restoreIds );
        }

        SetupWizardPlugin plugin = new SetupWizardPlugin();
        plugin.registerExtension( spm );
        plugin.init( spm );
        if( restoreHandoff != null )
        {
            // handed in before the setup's check at start, whose run may already end in a restart
            spm.getSingleInstance( RestoreSetupExtension.class ).startOrGetState( restoreHandoff );
        }
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) )
        {
            listener.initFinished();
        }
        VetoManager.getInstance().watchVetoes();
        for( IModule module : new ModuleManager().getModules() )
        {
            LOGGER.info( "Remote GUI module: " + module.getName() + " at " + module.getPath() );
        }

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler();
        for( PluginServlet servlet : spm.get( PluginServlet.class ) )
        {
            context.addServlet( new ServletHolder( servlet ), servlet.getPathSpec() + "/*" );
            LOGGER.info( "Serving " + servlet.getPathSpec() );
        }
        server.setHandler( context );
        server.start();
        LOGGER.info( "Listening on http://127.0.0.1:" + connector.getLocalPort() + "/setup" );
        return server;
    }

    /**
     * Follows the restore that the host was started for, as the maintenance plug-in does: asks the setup for the state
     * of its run until it no longer runs, logging each new state.
     * @return the last state, or null without a restore
     * @throws InterruptedException if interrupted
     */
    public static RestoreSetupState awaitRestore() throws InterruptedException
    {
        if( restoreHandoff == null )
        {
            return null;
        }
        RestoreSetupExtension restore = ServerPluginManager.getInstance().getSingleInstance( RestoreSetupExtension.class );
        String logged = "";
        while( true )
        {
            RestoreSetupState state = restore.startOrGetState( restoreHandoff );
            String line = "Restore: " + state.getStatus() + ", " + state.getMessage();
            if( !line.equals( logged ) )
            {
                LOGGER.info( logged = line );
            }
            if( state.getStatus() != RestoreSetupState.Status.RUNNING )
            {
                return state;
            }
            Thread.sleep( 200 );
        }
    }

    private static void sleep( long millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
    }
}
