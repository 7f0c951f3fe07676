package com.inet.setupwizard.basicsteps.license;

import java.util.Map;

/**
 * Gathers information about the system that the server runs on. The product hands it to the {@link LicenseStep}; the
 * information goes with the {@link LicenseStepConfig}.
 */
public interface SystemInformationProvider
{
    /**
     * @return the names and values of the gathered system information
     */
    Map<String, String> getSystemInformations();
}
