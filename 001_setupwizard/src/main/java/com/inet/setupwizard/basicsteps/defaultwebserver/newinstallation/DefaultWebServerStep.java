package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.defaultwebserver.DefaultMicrosoftIISExecutionTask;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;
import com.inet.setupwizard.basicsteps.webserver.MicrosoftIISVirtualDirExistenceChecker;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;
import com.inet.setupwizard.basicsteps.webserver.StandaloneExecutionTask;
import com.inet.setupwizard.basicsteps.webserver.WebServerStep;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfig;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigChecker;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.shared.servlet.PortChecker;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This step implementation handles the execution of a config for the web server step.<br>
 * <br>
 * <i>{@link #findProblemsWithConfig(WebServerStepConfig)} </i> calls the
 * <b><code>WebServerStepConfigChecker</code></b> whose <i>findProblemsWithConfig</i>
 * method checks the argument.<br>
 * <br>
 * <i>{@link #updateConfiguration(StepConfigurationStorage, StepsRepository, WebServerStepConfig, StepKey)}
 * </i> calls the method <i>updateConfiguration</i> of the
 * <b><code> WebServerStepConfigurationUpdater</code></b> with the new versions of config
 * and step key as arguments.<br>
 * <br>
 * The core of this class is <i>{@link #execute(WebServerStepConfig, Map)}</i>. <br>
 * The execution phase depends on the config :<br>
 * <ul>
 * <li>if the config option is "<b>standalone</b>" <br>
 * Then the standalone execution task will be run with the configured port and the
 * certificate and private key paths. After it succeeded, the proxy meta data with the
 * option standalone will be saved.</li>
 * <li>if the config option is "<b>iis</b>" <br>
 * Then the proxy will be installed with Microsoft IIS and the proxy meta data of the
 * config will be saved.</li>
 * </ul>
 * Afterwards the server URL is written into the current configuration.
 */
public class DefaultWebServerStep extends WebServerStep<WebServerStepConfig>
{

    private final PortChecker portChecker;

    private final WebServerStepConfigChecker configChecker;

    private final WebServerStepConfigurationUpdater configurationUpdater;

    private final Path installationDir;

    private final ProxySetupMetaDataReader metaDataReader;

    private ThreadLocal<Boolean> booleanThreadLocal = new ThreadLocal<Boolean>()
    {
        protected Boolean defaultFlag()
        {
            return false;
        }

        @Override
        protected Boolean initialValue()
        {
            return defaultFlag();
        }

    };



    /**
     * Creates an instance of this class.
     *
     * @param installationDir Path of the root folder of the installation. Will be used to
     *            create directories.
     * @param portChecker checks the ports in configuration to determine whether they are
     *            available for web server to listen on.
     * @param stepConfigurationUpdater updater for {@link WebServerStepConfig}.
     * @param metaDataIO used to read and write webserver metadata.
     * @throws IllegalArgumentException if installationDir, portChecker or
     *             stepConfigurationUpdater is null
     */
    public DefaultWebServerStep( Path installationDir, PortChecker portChecker,
                                 WebServerStepConfigurationUpdater stepConfigurationUpdater,
                                 ProxySetupMetaDataReader metaDataIO )
    {
        super();
        if( installationDir == null )
        {
            throw new IllegalArgumentException( "installationDir must not be null" );
        }
        if( portChecker == null )
        {
            throw new IllegalArgumentException( "port checker must not be null" );
        }
        if( stepConfigurationUpdater == null )
        {
            throw new IllegalArgumentException( "stepConfigurationUpdater must not be null" );
        }
        this.installationDir = installationDir;
        this.portChecker = portChecker;
        // The checker is built from the same port checker that the standalone task later uses, so
        // validation and execution judge ports alike.
        this.configChecker = new WebServerStepConfigChecker( portChecker, new MicrosoftIISVirtualDirExistenceChecker() );
        this.configurationUpdater = stepConfigurationUpdater;
        this.metaDataReader = metaDataIO;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // Metadata is only saved after a successful execute, so the step stays pending until one
        // run of either option has finished.
        ProxySetupMetaData webServerMetaData = metaDataReader.read();
        return webServerMetaData == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepProblems findProblemsWithConfig( WebServerStepConfig stepConfig )
    {
        return this.configChecker.findProblemsWithConfig( stepConfig );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WebServerStepConfig updateConfiguration( StepConfigurationStorage currentConfig,
                                                    StepsRepository stepsInCurrentConfig,
                                                    WebServerStepConfig newStepConfig,
                                                    StepKey newStepKey )
    {
        return this.configurationUpdater.updateConfiguration( newStepConfig, newStepKey );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" ) //$NON-NLS-1$ //$NON-NLS-2$
    @Override
    public void execute( WebServerStepConfig stepConfig, Map<String, String> formData ) throws StepExecutionException
    {
        // The config is expected to be validated before execution. An invalid one here is treated
        // as a programming error, hence IllegalStateException rather than StepExecutionException.
        SetupStepProblems problemsWithConfig = this.configChecker.findProblemsWithConfig( stepConfig );
        if( problemsWithConfig.hasErrors() )
        {
            throw new IllegalStateException( "stepConfig must be valid at this point, error messages: "
                + problemsWithConfig.getErrors() );
        }
        // The running application version is stored with the proxy metadata.
        String serverVersion = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class )
            .getVersion().toString();
        switch( stepConfig.option() )
        {
            case "iis":
                SetupLogger.LOGGER
                    .info( String.format( "[Proxy] Install IIS proxy with context %s", stepConfig.context() ) );
                // If the IIS task throws, no metadata is saved and hasPendingTasks keeps returning
                // true.
                executeIIS( stepConfig );
                saveIisMetaData( stepConfig, serverVersion );
                break;
            case "standalone":
                SetupLogger.LOGGER.info( "[Proxy] Set Up as Standalone" );
                // A non-numeric port throws NumberFormatException here.
                int port = Integer.parseInt( stepConfig.port() );
                // Without file persistence the base stays empty, so both files are bare names
                // resolved against the working directory. With it they lie in
                // <persistenceFolder>/.ssh.
                String base = "";
                if( Persistence.isFilePersistence() )
                {
                    base = ( (FilePersistence) Persistence.getInstance() )
                                .getPersistenceFolder()
                                .resolve( ".ssh" )
                                .toString();
                }
                Path certificate = Paths.get( base, "sslCertificate.crt" );
                Path privateKey = Paths.get( base, "privateKey.key" );
                new StandaloneExecutionTask( this.portChecker ).execute( port, certificate, privateKey );
                saveStandaloneMetaData( serverVersion );
                break;
            // Any other option installs nothing and saves no metadata. The URL update below then
            // throws IllegalStateException unless a non-blank server URL is given or the update is
            // skipped.
            default:
                break;
        }
        // The server URL is skipped only when running in Docker and the system property
        // setupautoexecution is "true" in any case. Otherwise it is always written.
        if( !CoreSystemStructureProvider.isDocker() || !System.getProperty( "setupautoexecution", "false" ).equalsIgnoreCase( "true" ) )
        {
            updateServerUrlConfig( stepConfig );
        }
    }

    /**
     * Installs the proxy with Microsoft IIS using the context and protocol of the config.
     */
    protected void executeIIS( WebServerStepConfig stepConfig ) throws StepExecutionException
    {
        DefaultMicrosoftIISExecutionTask executionTask = new DefaultMicrosoftIISExecutionTask( this.installationDir,
                                                                                               new ListenerPortSetter() );
        executionTask.executeNewInstallation( stepConfig.context(), stepConfig.protocol() );
    }

    private void saveIisMetaData( WebServerStepConfig stepConfig, String serverVersion ) throws StepExecutionException
    {
        ProxySetupMetaData metaData = new ProxySetupMetaData( stepConfig.option(), stepConfig.context(),
                                                              stepConfig.protocol(), serverVersion );
        saveMetaData( metaData );
    }

    private void saveStandaloneMetaData( String serverVersion ) throws StepExecutionException
    {
        // Standalone metadata always records an empty context and "http", whatever protocol the
        // config holds.
        ProxySetupMetaData metaData = new ProxySetupMetaData( "standalone", "", "http", serverVersion );
        saveMetaData( metaData );
    }

    private void saveMetaData( ProxySetupMetaData metaData ) throws StepExecutionException
    {
        try
        {
            metaDataReader.save( metaData );
        }
        catch( IOException e )
        {
            throw new StepExecutionException( "Could not create file containing proxy meta data.", e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesRequireToRestartServerAfterExecution( WebServerStepConfig stepConfig )
    {
        // Only the standalone option can require a restart. A null config never does.
        if( stepConfig != null && stepConfig.option().equals( "standalone" ) )
        {
            int port = Integer.parseInt( stepConfig.port() );
            return new StandaloneExecutionTask( this.portChecker ).willRestartServer( port );
        }
        return false;
    }

    private void updateServerUrlConfig( WebServerStepConfig stepConfig )
    {
        ServerURLConfigValueSetter urlSetter = new ServerURLConfigValueSetter();
        // A given, non-blank server URL wins over the derived one. A blank value counts as absent.
        if( null != stepConfig.getServerUrl() && !stepConfig.getServerUrl().trim().isEmpty() )
        {
            urlSetter.setServerURLInCurrentConfiguration( stepConfig.getServerUrl() );
            return;
        }

        boolean useHTTPS = "https".equals( stepConfig.protocol() );
        String context = stepConfig.context();
        String firstPageSubPage = "";
        int port;
        switch( stepConfig.option() )
        {
            case "standalone":
                useHTTPS = false;
                port = Integer.parseInt( stepConfig.port() );
                break;
            case "iis":
                port = useHTTPS ? StandaloneExecutionTask.DEFAULT_HTTPS_PORT : 80;
                firstPageSubPage = context + "/default.aspx";
                break;
            default:
                // only the options handled above are expected here
                throw new IllegalStateException( "cannot come here" );
        }
        urlSetter.setServerURLInCurrentConfiguration( useHTTPS, stepConfig.getServerHostName(), port, firstPageSubPage );
    }

}
