// Stand-in for the host server's API: the entry of a license in the configuration's structure.
package com.inet.config.structure.core.license;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a license with its attributes.
 */
public class LicenseEntry
{
    private final Map<String, Object> attributes;

    /**
     * @param licenseInfo the license
     * @param provider the structure that the entry belongs to
     * @param settings the configuration and locale that the entry is shown for
     * @param readOnly not used by the stand-in
     */
    public LicenseEntry( LicenseInfo licenseInfo, CoreSystemStructureProvider provider, ConfigStructureSettings settings, boolean readOnly )
    {
        this.attributes = new HashMap<>( licenseInfo.getAttributes() );
    }
}
