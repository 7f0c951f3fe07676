/*
 * Builds the initial license step configuration when none exists yet. It uses the license keys
 * already stored in the configuration or, when there are none, a trial license URL. The checker
 * picks the first valid key out of the stored keys.
 */
package com.inet.setupwizard.basicsteps.license;

import com.inet.config.ConfigKey;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.StepConfigurationStorage;

/**
 * Updates a {@link LicenseStepConfig}
 */
public class LicenseStepConfigUpdater
{
    private LicenseStepConfigChecker configChecker;

    private TrialLicenseKeyProvider trialLicenseKeyProvider;

    private SystemInformationProvider systemInformationProvider;

    /**
     * @param configChecker must not be null
     * @param trialLicenseKeyProvider must not be null
     * @param systemInformationProvider not null
     */
    public LicenseStepConfigUpdater( LicenseStepConfigChecker configChecker,
                                     TrialLicenseKeyProvider trialLicenseKeyProvider,
                                     SystemInformationProvider systemInformationProvider )
    {
        if( configChecker == null )
            throw new IllegalArgumentException( "license step config checker must not be null" );
        if( trialLicenseKeyProvider == null )
            throw new IllegalArgumentException( "trial license key provider must not be null" );

        this.configChecker = configChecker;
        this.trialLicenseKeyProvider = trialLicenseKeyProvider;
        this.systemInformationProvider = systemInformationProvider;
    }

    /**
     * Returns the given config, or creates a new one from the current license key configuration
     * 
     * @param stepConfigurationStorage not null
     * @param stepConfig the current config
     * @return a new (updated) configuration
     */
    public LicenseStepConfig updateConfiguration( StepConfigurationStorage stepConfigurationStorage,
                                                  LicenseStepConfig stepConfig )
    {
        if( stepConfig != null )
        {
            // An existing configuration is returned unchanged and is never refreshed from the
            // stored keys.
            return stepConfig;
        }

        LicenseStepConfig stepConfiguration;
        String licenseKeys = (String)ConfigKey.LICENSEKEY.getCurrent();
        if( licenseKeys != null && !licenseKeys.isEmpty() )
        {
            // With several stored keys, only the key attribute of the current valid license is
            // used. If none is valid, the whole stored string is kept as it is, so the checker
            // later reports its errors.
            String validLicenseKey = configChecker.getFirstValidLicenseKey( licenseKeys );
            if( validLicenseKey != null )
            {
                // Both branches mark the key as already included in the configuration and not a
                // trial, so execution returns early without writing it again.
                stepConfiguration = new LicenseStepConfig( validLicenseKey, true, false, systemInformationProvider.getSystemInformations() );
            }
            else
            {
                stepConfiguration = new LicenseStepConfig( licenseKeys, true, false, systemInformationProvider.getSystemInformations() );
            }
        }
        else
        {
            // With no stored key, the config starts with an empty key and a trial URL. The checker
            // reports the empty key as a warning unless a subclass makes a missing license an
            // error.
            stepConfiguration = new LicenseStepConfig( getTrialLicenseUrl(), systemInformationProvider.getSystemInformations() );
        }
        return stepConfiguration;

    }

    public static String getTrialLicenseUrl()
    {
        ApplicationDescription appDesc = (ApplicationDescription)ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        String url = appDesc.getTrialLicenseBrowserURL();
        if( url != null )
            return url;

        // Without a browser URL for trial licenses, a mailto link to the application's default
        // support address is used instead.
        return "mailto:" + appDesc.getDefaultSupportAddress();
    }
}
