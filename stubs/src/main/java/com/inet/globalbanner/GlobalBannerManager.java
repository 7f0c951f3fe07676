// Stand-in for the host server's API: keeps the banners that are shown; the stand-in shows them in the log.
package com.inet.globalbanner;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The banners shown, by their extension names. The stand-in host has no pages of its own, so it logs each banner
 * shown and removed.
 */
public class GlobalBannerManager
{
    private static final GlobalBannerManager INSTANCE = new GlobalBannerManager();

    private static final Logger LOGGER = LogManager.getLogger( "GlobalBanner" );

    private final Map<String, GlobalBanner> banners = new LinkedHashMap<>();

    /**
     * @return the banner manager
     */
    public static GlobalBannerManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Shows the banner, in place of one of the same name.
     *
     * @param banner the banner
     */
    public synchronized void registerGlobalBanner( GlobalBanner banner )
    {
        banners.put( banner.getExtensionName(), banner );
        GlobalBanner.BannerLink link = banner.getLink();
        LOGGER.info( "Banner '" + banner.getExtensionName() + "' shown (" + banner.getBannerType() + "): " + banner.getText()
                     + (link == null ? "" : " [" + link.text + " -> " + link.target + "]") );
    }

    /**
     * Removes the banner of that name, if it is shown.
     *
     * @param extensionName the name of the banner
     */
    public synchronized void unregisterGlobalBanner( String extensionName )
    {
        if( banners.remove( extensionName ) != null )
        {
            LOGGER.info( "Banner '" + extensionName + "' removed" );
        }
    }
}
