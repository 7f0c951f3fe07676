// Stand-in for the host server's API: the licenses read from a text of license keys.
package com.inet.config;

import java.util.List;

/**
 * The licenses of a text of license keys, as {@link ConfigKeyParser} read them.
 */
public class LicenseInfoHolder
{
    private final List<LicenseInfo> licenses;

    /**
     * @param licenses the licenses in the order of their keys
     */
    LicenseInfoHolder( List<LicenseInfo> licenses )
    {
        this.licenses = licenses;
    }

    /**
     * @return the licenses in the order of their keys
     */
    public List<LicenseInfo> getAll()
    {
        return licenses;
    }

    /**
     * @return the license in force: the first valid one, else the first one, else one that tells that no key was given
     */
    public LicenseInfo getCurrent()
    {
        for( LicenseInfo license : licenses )
        {
            if( license.isValid() )
            {
                return license;
            }
        }
        return licenses.isEmpty() ? new LicenseInfo( "No license key is given." ) : licenses.get( 0 );
    }
}
