package com.inet.setupwizard.basicsteps.license;

import javax.annotation.Nullable;

/**
 * Downloads a trial license key for the product. The product hands it to the {@link LicenseStep}.
 */
public interface TrialLicenseKeyProvider
{
    /**
     * @return the downloaded trial license key, null if none could be downloaded
     */
    @Nullable
    String tryToDownloadTrialLicenseKey();
}
