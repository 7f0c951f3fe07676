/*
 * Supplies a warning banner whose text and link label come from the setup plugin's message bundle;
 * it is offered to every user, including a null one, and is visible in every app except those
 * whose id starts with "/setup".
 */
package com.inet.setupwizard.remotemodule;

import com.inet.globalbanner.GlobalBanner;
import com.inet.id.GUID;
import com.inet.setupwizard.SetupWizardPlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A warning banner with a link to the setup wizard, shown in all apps except the setup itself.
 *
 *
 */
public class SetupGlobalBanner implements GlobalBanner
{

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "setupglobalbanner";
    }

    @Override
    @Nonnull
    public String getText()
    {
        return SetupWizardPlugin.MSG.getMsg( "setupbanner.message" );
    }

    @Override
    @Nonnull
    public BannerType getBannerType()
    {
        return BannerType.warning;
    }

    @Override
    public boolean isAvailableForUser( @Nullable GUID user )
    {
        return true;
    }

    @Override
    public boolean isVisibleInApp( @Nonnull String appId )
    {
        // A prefix test, so "/setup" and any longer id beginning with it hide the banner.
        if( appId.startsWith( "/setup" ) )
            return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public BannerLink getLink()
    {
        return new BannerLink( "setup", SetupWizardPlugin.MSG.getMsg( "setupbanner.link" ) );
    }
}
