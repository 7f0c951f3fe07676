// Stand-in for the host server's API: reads license keys. It can't verify a key, so no key is valid.
package com.inet.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the licenses of a text of license keys, separated by commas. The stand-in has no way to verify the signature
 * of a key: each key gives a license that is not valid.
 */
public class ConfigKeyParser
{
    /**
     * @return the license in force of the configured keys ({@link ConfigKey#LICENSEKEY})
     */
    public static LicenseInfo getCurrent()
    {
        return new ConfigKeyParser().getLicenseInfo( ConfigKey.LICENSEKEY.getCurrent() ).getCurrent();
    }

    /**
     * @param licenseKeys the keys, separated by commas, can be null
     * @return the licenses of the keys
     */
    public LicenseInfoHolder getLicenseInfo( String licenseKeys )
    {
        return new LicenseInfoHolder( validate( licenseKeys ) );
    }

    /**
     * @param licenseKeys the keys, separated by commas, can be null
     * @return one license for each key, in the order of the keys; empty if there is no key
     */
    public List<LicenseInfo> validate( String licenseKeys )
    {
        List<LicenseInfo> licenses = new ArrayList<>();
        for( String key : licenseKeys == null ? new String[0] : licenseKeys.split( "," ) )
        {
            if( !key.trim().isEmpty() )
            {
                licenses.add( new LicenseInfo( "The license key can't be verified." ) );
            }
        }
        return licenses;
    }
}
