// Stand-in for the trial license server of the host server's maker: it always refuses.
package com.inet.license;

/**
 * The server that a product asks for a trial license key. The stand-in is reached over no network and hands out no
 * key.
 */
public class TrialLicenseServer
{
    /**
     * @return the trial license key; always null, the stand-in refuses every request
     */
    public static String requestTrialLicenseKey()
    {
        return null;
    }
}
