package com.inet.setupwizard.basicsteps.license;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseInfoHolder;
import com.inet.plugin.ApplicationDescription;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.shared.utils.Version;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Check a {@link LicenseStepConfig} if it is consistent. A license key that is not yet included in the configuration
 * must contain only one license.
 */
public class LicenseStepConfigChecker
{
    /**
     * Return codes of whatLicenseIs.
     */
    public static final int LICENSE_INVALID = 1;

    public static final int LICENSE_VALID_TRIAL = 2;

    public static final int LICENSE_VALID_OTHER = 3;

    /**
     * Finds problems with {@link LicenseStepConfig}s
     * 
     * @param stepConfig the {@link LicenseStepConfig} to check, must not be null
     * @return the found problems, can be empty (no problems)
     * @throws IllegalArgumentException if the {@link LicenseStepConfig} is null
     */
    public SetupStepProblems findProblemsWithConfig( LicenseStepConfig stepConfig )
    {
        if( stepConfig == null )
            throw new IllegalArgumentException( "step config must not be null" );

        SetupStepProblems errors = new SetupStepProblems();

        String licenseKey = stepConfig.licenseKey();
        // A null or empty key is reported once, as an error only when isMissingLicenseAnError is
        // overridden to return true. The early return means no trial warning is added.
        if( licenseKey == null || licenseKey.isEmpty() )
        {
            if( isMissingLicenseAnError() )
            {
                errors.addError( SetupWizardPlugin.MSG.getMsg( "license.noValidLicenseKey" ) );
            }
            else
            {
                errors.addWarning( SetupWizardPlugin.MSG.getMsg( "license.noValidLicenseKey" ) );
            }
            return errors;
        }

        LicenseInfoHolder licenseInfoHolder = new ConfigKeyParser().getLicenseInfo( licenseKey );

        // A key that still has to be written may hold only one license; a key already in the
        // configuration may hold several.
        if( !stepConfig.isIncludedInConfiguration() )
        {
            if( licenseInfoHolder.getAll().size() > 1 )
            {
                errors.addError( SetupWizardPlugin.MSG.getMsg( "license.expectedOnlyOneLicenseKey" ) );
            }

            // In both branches, only the holder's current license decides validity.
            LicenseInfo licenseInfo = licenseInfoHolder.getCurrent();
            if( !licenseInfo.isValid() )
            {
                errors.addError( licenseInfo.getErrorMessage() );
            }

        }
        else
        {
            LicenseInfo licenseInfo = licenseInfoHolder.getCurrent();
            if( !licenseInfo.isValid() )
            {
                errors.addError( licenseInfo.getErrorMessage() );
            }
        }

        if( stepConfig.isTrialLicense() )
        {
            // Stays 0 when the expiry date is missing or cannot be parsed.
            long daysToExpire = 0;

            Date expiryDate = parseExpiryDate( licenseInfoHolder.getCurrent() );
            if( expiryDate != null )
                daysToExpire = ( expiryDate.getTime() - System.currentTimeMillis() ) / 1000 / 60 / 60 / 24 + 1;

            errors.addWarning( getTrialWarning( daysToExpire ) );
        }

        return errors;
    }

    /**
     * Overwrite this to customize the warning message of the trial license
     * 
     * @param daysToExpire the days until the trial license expires
     * @return the trial message
     */
    protected String getTrialWarning( long daysToExpire )
    {
        return SetupWizardPlugin.MSG.getMsg( "license.trialLicenseWarning", daysToExpire );
    }

    /**
     * Overwrite this to change the behavior of license step of the SetupWizard so that no license entered is an error
     * instead of a warning.
     *
     * @return true if no license is an error
     */
    protected boolean isMissingLicenseAnError()
    {
        return false;
    }

    /**
     * Returns null for a missing or non-string "expires" attribute, or one not in yyyy-MM-dd form;
     * the cause is logged at debug level only. A new SimpleDateFormat is made per call because
     * that class is not thread-safe.
     */
    private Date parseExpiryDate( @Nonnull LicenseInfo info )
    {
        try
        {
            String expirationAttribute = (String)info.getAttributes().get( "expires" );
            return new SimpleDateFormat( "yyyy-MM-dd" ).parse( expirationAttribute );
        }
        catch( Exception e )
        {
            SetupLogger.LOGGER.debug( e );
            return null;
        }
    }

    /**
     * Checks if the current configuration already contains at least one valid trial or full license key.
     *
     * @return true, if at least one valid key has been found.
     */
    public boolean containsAtLeastOneValidLicenseKey()
    {
        // A valid current license settles the check. Otherwise the configured key list is checked
        // one license at a time.
        if( ConfigKeyParser.getCurrent().isValid() )
        {
            return true;
        }
        else
        {
            ApplicationDescription appDesc = ApplicationDescription.get();
            String appName = appDesc.getApplicationName();

            String licenseKey = (String)ConfigKey.LICENSEKEY.getCurrent();
            List<LicenseInfo> licenseInfos = (List<LicenseInfo>)(List)new ConfigKeyParser().getLicenseInfo( licenseKey ).getAll();
            for( LicenseInfo licenseInfo : licenseInfos )
            {
                boolean upToDateLicense;
                boolean rightApp;
                // A license without an expiry date counts as up to date. One with a date counts
                // until one day (86400000 ms) past the start of its expiry day, so the whole
                // expiry day is accepted.
                if( !licenseInfo.hasExpiredDate()
                    || !java.sql.Date.valueOf( (String)licenseInfo.getAttributes().get( "expires" ) ).before( new Date( System.currentTimeMillis() - 86400000 ) ) )
                {
                    upToDateLicense = true;
                }
                else
                {
                    upToDateLicense = false;
                }

                // The "app" attribute must equal the application name exactly.
                if( Objects.equals( appName, licenseInfo.getAttributes().get( "app" ) ) )
                {
                     rightApp = true;
                }
                else
                {
                    rightApp = false;
                }

                if( upToDateLicense && rightApp )
                {
                    boolean rightVersion;
                    // A license without "version" fits any version. Otherwise its major must be at
                    // least the application's major: "10.0" passes on a 10.x application, "9.2"
                    // fails.
                    String licenseVersion = (String)licenseInfo.getAttributes().get( "version" );
                    if( licenseVersion != null )
                    {
                        rightVersion = ( new Version( licenseVersion ).getMajor() >= appDesc.getVersion().getMajor() );
                    }
                    else
                    {
                        rightVersion = true;
                    }

                    if( rightVersion )
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Determine which license is available
     *
     * @param licenseKey the license keys used for the check
     * @return whether the license is invalid, trial, or anything else
     */
    public int whatLicenseIs( String licenseKey )
    {
        // Only the current license of the key decides the result.
        LicenseInfo licenseInfo = new ConfigKeyParser().getLicenseInfo( licenseKey ).getCurrent();
        if( !licenseInfo.isValid() )
        {
            return LICENSE_INVALID;
        }
        return licenseInfo.isTrial() ? LICENSE_VALID_TRIAL : LICENSE_VALID_OTHER;
    }

    /**
     * Returns the first independent valid license key out of all given license keys
     * @param licenseKeys the license keys
     * @return the first independent valid license key, which is 'key' installation property
     */
    public String getFirstValidLicenseKey( String licenseKeys )
    {
        // A null input returns null without parsing.
        if( licenseKeys == null )
            return null;

        LicenseInfo licenseInfo = new ConfigKeyParser().getLicenseInfo( licenseKeys ).getCurrent();
        if( licenseInfo.isValid() )
        {
            // Returns the "key" attribute of the current license, not the whole input string.
            return (String)licenseInfo.getAttributes().get( "key" );
        }
        return null;
    }
}
