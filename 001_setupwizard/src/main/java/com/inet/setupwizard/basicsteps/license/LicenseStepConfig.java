package com.inet.setupwizard.basicsteps.license;

import com.inet.annotations.JsonData;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.setupwizard.api.StepConfiguration;

import java.util.Map;
import java.util.Objects;

/**
 * On this stepconfig you can enter a license key and check the validity of the key
 * 
 */
@JsonData
public class LicenseStepConfig extends StepConfiguration
{
    /**
     * Defaults to empty. A config built with the trial URL constructor has no key, so the checker
     * reports the missing-license message for it.
     */
    private String licenseKey = "";

    /**
     * When true, execution writes nothing to the configuration.
     */
    private boolean isIncludedInConfiguration;

    /**
     * Set by findProblemsWithConfig; null when the key holds no parsed license.
     */
    private LicenseEntry licenseEntry;

    private String trialLicenseUrl;

    private boolean isTrialLicense;

    /**
     * Stays null with the default constructor.
     */
    private Map<String, String> systemInformations;

    /**
     * Default constructor.
     */
    public LicenseStepConfig()
    {
    }

    /**
     * Constructor with a specific license key.
     *
     * @param licenseKey license key
     * @param isIncludedInConfiguration set true if the license entry is included in the config file
     * @param isTrialLicense is it a trial license
     * @param systemInformations added all gathered system information
     */
    public LicenseStepConfig( String licenseKey, boolean isIncludedInConfiguration, boolean isTrialLicense,
                              Map<String, String> systemInformations )
    {
        this.licenseKey = licenseKey;
        this.isIncludedInConfiguration = isIncludedInConfiguration;
        this.isTrialLicense = isTrialLicense;
        this.systemInformations = systemInformations;
    }

    /**
     * Constructor with trial license url.
     *
     * @param trialLicenseUrl a trial license
     * @param systemInformations added all gathered system information
     */
    public LicenseStepConfig( String trialLicenseUrl, Map<String, String> systemInformations )
    {
        // Leaves licenseKey empty and both flags false.
        this.trialLicenseUrl = trialLicenseUrl;
        this.systemInformations = systemInformations;
    }

    /**
     * The license key provided by the user.
     *
     * @return a String
     */
    public String licenseKey()
    {
        return this.licenseKey;
    }

    /**
     * Returns true if the license is already included in the configuration, or it does not need to be written to
     * config.
     *
     * @return a boolean
     */
    public boolean isIncludedInConfiguration()
    {
        return this.isIncludedInConfiguration;
    }

    /**
     * Get the trial license url
     * 
     * @return the url
     */
    public String getTrialLicenseUrl()
    {
        return trialLicenseUrl;
    }

    /**
     * Is this a trial license?
     * 
     * @return true if it is a trial
     */
    public boolean isTrialLicense()
    {
        return isTrialLicense;
    }

    /**
     * Only the key and the two flags take part in hashCode and equals. Configs that differ only in
     * entry, trial URL or system information are equal and hash alike. 1231 and 1237 are the
     * values Boolean.hashCode returns for true and false.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (isTrialLicense ? 1231 : 1237);
        result = prime * result + (isIncludedInConfiguration ? 1231 : 1237);
        result = prime * result + (licenseKey == null ? 0 : licenseKey.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Because getClass is compared, a subclass instance never equals a plain
        // LicenseStepConfig.
        if( getClass() != obj.getClass() )
            return false;
        LicenseStepConfig other = (LicenseStepConfig)obj;
        if( isIncludedInConfiguration != other.isIncludedInConfiguration )
            return false;
        if( isTrialLicense != other.isTrialLicense )
            return false;
        // Two null keys compare equal, which matches the 0 hash used for a null key.
        if( !Objects.equals( licenseKey, other.licenseKey ) )
            return false;
        return true;
    }

    /**
     * Get the {@link LicenseEntry} of the current licenseKey
     * 
     * @return the license entry
     */
    public LicenseEntry getLicenseEntry()
    {
        return licenseEntry;
    }

    /**
     * Set the {@link LicenseEntry} of the current licenseKey
     * 
     * @param licenseEntry the entry of the parsed license
     */
    public void setLicenseEntry( LicenseEntry licenseEntry )
    {
        this.licenseEntry = licenseEntry;
    }

    /**
     * Set the trial license url
     * 
     * @param trialLicenseUrl set the url to the browser
     */
    public void setTrialLicenseUrl( String trialLicenseUrl )
    {
        this.trialLicenseUrl = trialLicenseUrl;
    }

    public Map<String, String> getSystemInformations()
    {
        return systemInformations;
    }

    public void setSystemInformations( Map<String, String> systemInformations )
    {
        this.systemInformations = systemInformations;
    }
}
