package com.inet.setupwizard.basicsteps.license;

import com.inet.annotations.JsonData;

/**
 * Response of the {@link LoadTrialLicenseMethod}: either the downloaded trial key or the URL of the page where the
 * user gets a trial license.
 */
@JsonData
public class LoadTrialLicenseResponse
{
    private String trialLicenseKey;

    private boolean isTrialLicense;

    private String trialLicenseUrl;

    /**
     * @param trialLicenseUrl the page where the user gets a trial license
     * @return the response when no key could be downloaded
     */
    public static LoadTrialLicenseResponse forTrialLicenseUrl( String trialLicenseUrl )
    {
        LoadTrialLicenseResponse response = new LoadTrialLicenseResponse();
        response.trialLicenseUrl = trialLicenseUrl;
        return response;
    }

    /**
     * @param trialLicenseKey the downloaded key
     * @param isTrialLicense true if the key holds a trial license
     * @return the response with the downloaded key
     */
    public static LoadTrialLicenseResponse forTrialKey( String trialLicenseKey, boolean isTrialLicense )
    {
        LoadTrialLicenseResponse response = new LoadTrialLicenseResponse();
        response.trialLicenseKey = trialLicenseKey;
        response.isTrialLicense = isTrialLicense;
        return response;
    }
}
