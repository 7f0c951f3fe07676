/*
 * Handles a service call that asks the injected provider to download a trial license key and
 * reports the outcome. When no key arrives, the response carries the trial license URL instead;
 * otherwise the key is parsed and the response records whether its first license entry is a trial.
 */
package com.inet.setupwizard.basicsteps.license;

import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provides method implementation to trigger trial license self downloading.
 */
public class LoadTrialLicenseMethod extends ServiceMethod<Void, LoadTrialLicenseResponse>
{

    /**
     * Set once by the constructor and consulted on every invoke call.
     */
    private TrialLicenseKeyProvider trialLicenseKeyProvider;

    /**
     * Create LoadTrialLicenseMethod
     * 
     * @param trialLicenseKeyProvider implementation of the provider, required to concretely download the trial key
     */
    public LoadTrialLicenseMethod( @Nonnull TrialLicenseKeyProvider trialLicenseKeyProvider )
    {
        this.trialLicenseKeyProvider = trialLicenseKeyProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoadTrialLicenseResponse invoke( HttpServletRequest req, HttpServletResponse resp, Void payload )
            throws IOException
    {
        String trialLicenseKey = trialLicenseKeyProvider.tryToDownloadTrialLicenseKey();
        // A null key sends the caller the configured trial URL rather than a key.
        if( trialLicenseKey == null )
        {
            return LoadTrialLicenseResponse.forTrialLicenseUrl( LicenseStepConfigUpdater.getTrialLicenseUrl() );
        }
        List<LicenseInfo> licenseInfos = new ConfigKeyParser().validate( trialLicenseKey );
        // Only the first parsed entry decides the trial flag; an empty validation result yields
        // false instead of failing on get(0).
        return LoadTrialLicenseResponse.forTrialKey( trialLicenseKey,
                                                     !licenseInfos.isEmpty()
                                                         && licenseInfos.get( 0 ).isTrial() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "loadTrialLicense";
    }

    public short getMethodType()
    {
        return 1;
    }
}
