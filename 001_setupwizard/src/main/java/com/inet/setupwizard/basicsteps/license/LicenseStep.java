/*
 * Wizard step that makes sure a license key is present. It reports pending work when no valid
 * license is configured, builds its initial configuration from the stored license keys or a trial
 * license URL, validates the entered key, and writes the key into the configuration on execution.
 * Validation and the validity check go through the shared LicenseStepConfigChecker. Building and
 * executing the configuration are delegated to LicenseStepConfigUpdater and
 * LicenseStepExecutionTask, each created per call with that same checker. The trial key provider
 * is also exposed to the client as a service method.
 */
package com.inet.setupwizard.basicsteps.license;

import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Setup step for entering a license key.
 */
public class LicenseStep extends SetupStep<LicenseStepConfig>
{
    public static final StepKey KEY = new StepKey( "license" );

    /**
     * Shared by validation, the pending check, the config updater and the execution task, so all
     * of them apply the same rules.
     */
    private LicenseStepConfigChecker configChecker;

    private TrialLicenseKeyProvider trialLicenseKeyProvider;

    private SystemInformationProvider systemInformationProvider;

    /**
     *  Constructor with configuration checker and trial license key.
     *
     * @param configChecker must not be null
     * @param trialLicenseKeyProvider must not be null
     * @param systemInformationProvider is nullable
     */
    public LicenseStep( LicenseStepConfigChecker configChecker, TrialLicenseKeyProvider trialLicenseKeyProvider,
                        SystemInformationProvider systemInformationProvider )
    {
        if( configChecker == null )
            throw new IllegalArgumentException( "config checker must not be null" );
        if( trialLicenseKeyProvider == null )
            throw new IllegalArgumentException( "trial license key provider must not be null" );

        this.systemInformationProvider = systemInformationProvider;
        this.trialLicenseKeyProvider = trialLicenseKeyProvider;
        this.configChecker = configChecker;
    }

    @Override
    public URL resourceURL( String resourceName )
    {
        return LicenseStep.class.getResource( resourceName );
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public boolean hasPendingTasks()
    {
        // A configuration whose scope is 4 always makes the step pending, without looking at
        // licenses.
        boolean nonCoreScope = ConfigurationManager.getInstance().getCurrent().getScope() == 4;
        if( nonCoreScope )
        {
            return true;
        }

        // Otherwise the step is pending only while the current configuration lacks any valid,
        // unexpired license for this application and its major version.
        boolean hasAtLeastOneValidLicense = configChecker.containsAtLeastOneValidLicenseKey();

        return !hasAtLeastOneValidLicense;
    }

    @Override
    public LicenseStepConfig updateConfiguration( StepConfigurationStorage stepConfigurationStorage, StepsRepository repository,
                                                  LicenseStepConfig data, StepKey changedStep )
    {
        // A new updater is built on each call; it returns data unchanged when a configuration
        // already exists and otherwise derives one from the stored keys.
        return new LicenseStepConfigUpdater( configChecker, trialLicenseKeyProvider, systemInformationProvider )
                        .updateConfiguration( stepConfigurationStorage, data );
    }

    @Override
    public SetupStepProblems findProblemsWithConfig( LicenseStepConfig stepConfig )
    {
        // Only the current license of the parsed key is considered, even if the key holds several
        // licenses.
        LicenseInfo licenseInfo = new ConfigKeyParser().getLicenseInfo( stepConfig.licenseKey() ).getCurrent();

        // A key attribute means parsing produced a usable license, so a LicenseEntry is attached
        // to the config; otherwise any entry left from an earlier key is cleared. The stepConfig
        // is changed as a side effect before the checker runs.
        if( licenseInfo.getAttributes().get( "key" ) != null )
        {
            Configuration original = ConfigurationManager.getInstance().getCurrent();
            ConfigStructureSettings settings = new ConfigStructureSettings( original, ClientLocale.getThreadLocale(), null );
            LicenseEntry licenseEntry = new LicenseEntry( licenseInfo, CoreSystemStructureProvider.INSTANCE, settings, false );
            stepConfig.setLicenseEntry( licenseEntry );
        }
        else
        {
            stepConfig.setLicenseEntry( null );
        }
        return configChecker.findProblemsWithConfig( stepConfig );
    }

    @Override
    public void execute( LicenseStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        // The metaData map is not used; the task checks the config again and throws if it still
        // has errors.
        new LicenseStepExecutionTask( configChecker ).execute( stepConfig );
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return BasicStepPriorities.LICENSE;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( LicenseStepConfig stepConfig )
    {
        return () -> SetupWizardPlugin.MSG.getMsg( "license.executionMessage" );
    }

    @Override
    public String getStepDisplayName()
    {
        return SetupWizardPlugin.MSG.getMsg( "license.displayname" );
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( LicenseStepConfig stepConfig )
    {
        return false;
    }

    @Override
    public List<ServiceMethod<?, ?>> getServiceMethods()
    {
        List<ServiceMethod<?, ?>> methods = new ArrayList<>();
        // Lets the client request a trial license key through the provider; a new list is returned
        // on each call.
        methods.add( new LoadTrialLicenseMethod( trialLicenseKeyProvider ) );
        return methods;
    }

    @Override
    public Version getMigrationVersion()
    {
        // Returns null when the core plugin has no entry in the last migrated plugin versions.
        // Otherwise it returns the core plugin's installed version, not the migrated version
        // recorded in the map.
        Map<String, String> pluginVersions = ExecutionChainCtrl.LAST_MIGRATED_PLUGIN_VERSIONS.get();
        if( pluginVersions.get( ServerPluginManager.getInstance().getCorePluginId() ) == null )
            return null;
        return ServerPluginManager.getInstance().getPluginDescription( ServerPluginManager.getInstance().getCorePluginId() ).getVersion();
    }

}
