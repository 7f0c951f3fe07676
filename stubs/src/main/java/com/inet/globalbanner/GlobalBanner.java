// Stand-in for the host server's API: a banner that the host server shows on top of the pages of its apps.
package com.inet.globalbanner;

import com.inet.id.GUID;

/**
 * A banner shown on top of the pages of the apps, registered at the {@link GlobalBannerManager}.
 */
public interface GlobalBanner
{
    /**
     * The look of a banner.
     */
    enum BannerType
    {
        warning
    }

    /**
     * A link shown in a banner.
     */
    class BannerLink
    {
        final String target;

        final String text;

        /**
         * @param target where the link leads, e.g. the app "setup"
         * @param text the text of the link
         */
        public BannerLink( String target, String text )
        {
            this.target = target;
            this.text = text;
        }
    }

    /**
     * @return the unique name of the banner
     */
    String getExtensionName();

    /**
     * @return the text of the banner
     */
    String getText();

    /**
     * @return the look of the banner
     */
    BannerType getBannerType();

    /**
     * @param user the user's account id, or null
     * @return true if the user sees the banner
     */
    boolean isAvailableForUser( GUID user );

    /**
     * @param appId the path of the app
     * @return true if the banner is shown in the app
     */
    boolean isVisibleInApp( String appId );

    /**
     * @return the link of the banner, or null
     */
    BannerLink getLink();
}
