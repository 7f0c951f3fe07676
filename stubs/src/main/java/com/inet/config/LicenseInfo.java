// Stand-in for the host server's API: one license read from a license key.
package com.inet.config;

import java.util.Collections;
import java.util.Map;

/**
 * A license that {@link ConfigKeyParser} read from a key. The stand-in can't verify a key, so it reads no attributes
 * and no license is valid.
 */
public class LicenseInfo
{
    private final String errorMessage;

    /**
     * @param errorMessage why the license is not valid
     */
    LicenseInfo( String errorMessage )
    {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the attributes of the license, e.g. "key", "app", "version", "expires"; empty, the stand-in reads none
     */
    public Map<String, Object> getAttributes()
    {
        return Collections.emptyMap();
    }

    /**
     * @return false, the stand-in can't verify a key
     */
    public boolean isValid()
    {
        return false;
    }

    /**
     * @return why the license is not valid
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @return false, no license that the stand-in reads is a trial
     */
    public boolean isTrial()
    {
        return false;
    }

    /**
     * @return true if the license has an expiry date (the attribute "expires")
     */
    public boolean hasExpiredDate()
    {
        return getAttributes().get( "expires" ) != null;
    }
}
