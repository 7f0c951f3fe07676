package com.inet.setupwizard.basicsteps.license;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepExecutionException;

/**
 * Class for the execution of the license step
 * 
 */
public class LicenseStepExecutionTask
{

    private LicenseStepConfigChecker configChecker;

    /**
     * @param configChecker not null
     * @throws IllegalArgumentException if the configChecker is null
     */
    public LicenseStepExecutionTask( LicenseStepConfigChecker configChecker )
    {
        if( configChecker == null )
            throw new IllegalArgumentException( "config checker must not be null" );
        this.configChecker = configChecker;
    }

    /**
     * Executes the given license step configuration
     *
     * @param stepConfig a non-null configuration
     * @throws StepExecutionException if the execution fails
     * @throws IllegalStateException if the config is not valid
     */
    public void execute( LicenseStepConfig stepConfig ) throws StepExecutionException
    {
        // Validation is repeated here. Errors at this point throw IllegalStateException, not
        // StepExecutionException.
        SetupStepProblems errors = configChecker.findProblemsWithConfig( stepConfig );
        if( errors.hasErrors() )
        {
            throw new IllegalStateException( "stepConfig must be valid at this point, errors: " + errors.getErrors() );
        }

        // A key marked as included came from the configuration and is not written again.
        if( stepConfig.isIncludedInConfiguration() )
        {
            SetupLogger.LOGGER.info( "[License] Nothing to do because license key is already included in configuration." );
            return;
        }

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String currentLicenseKey = config.get( ConfigKey.LICENSEKEY );
        String licenseKey = stepConfig.licenseKey();
        // Nothing is written when the configured string already contains the key, even as a
        // substring.
        if( !currentLicenseKey.contains( licenseKey ) )
        {
            // The new key is prepended with a comma: existing "A" plus new "B" becomes "B,A".
            String merged = StringFunctions.isEmpty( currentLicenseKey ) ? licenseKey : licenseKey + "," + currentLicenseKey;
            config.put( ConfigKey.LICENSEKEY, merged );
        }
    }

}
