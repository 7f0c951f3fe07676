// Stand-in for the host server's API: the description of the product that the host server runs, registered by the
// product at the plug-in manager.
package com.inet.plugin;

import com.inet.shared.utils.Version;

import java.net.URL;

/**
 * Name, version, default port, support address, logo and trial license page of the application. The plug-in manager
 * hands out the first registered one by {@link ServerPluginManager#getSingleInstance(Class)}.
 */
public class ApplicationDescription
{
    private final String applicationName;

    private final Version version;

    private final int defaultPort;

    private final String defaultSupportAddress;

    private final RemoteGuiInformation remoteGuiInformation;

    private final String trialLicenseBrowserURL;

    /**
     * Creates the description of an application.
     *
     * @param applicationName the display name
     * @param version the version of the application
     * @param defaultPort the HTTP port that the application uses unless another is configured
     * @param defaultSupportAddress the address to ask for support
     * @param logoURL the logo shown in the remote GUI
     * @param trialLicenseBrowserURL the page where a user gets a trial license, can be null
     */
    public ApplicationDescription( String applicationName, Version version, int defaultPort, String defaultSupportAddress,
                                   URL logoURL, String trialLicenseBrowserURL )
    {
        this.trialLicenseBrowserURL = trialLicenseBrowserURL;
        this.applicationName = applicationName;
        this.version = version;
        this.defaultPort = defaultPort;
        this.defaultSupportAddress = defaultSupportAddress;
        this.remoteGuiInformation = new RemoteGuiInformation( logoURL );
    }

    /**
     * @return the registered description of the application
     */
    public static ApplicationDescription get()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }

    /**
     * @return the display name of the application
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * @return the version of the application
     */
    public Version getVersion()
    {
        return version;
    }

    /**
     * @return the HTTP port that the application uses unless another is configured
     */
    public int getDefaultPort()
    {
        return defaultPort;
    }

    /**
     * @return the address to ask for support
     */
    public String getDefaultSupportAddress()
    {
        return defaultSupportAddress;
    }

    /**
     * @return the page where a user gets a trial license, null if the application has none
     */
    public String getTrialLicenseBrowserURL()
    {
        return trialLicenseBrowserURL;
    }

    /**
     * @return what the remote GUI shows of the application
     */
    public RemoteGuiInformation getRemoteGuiInformation()
    {
        return remoteGuiInformation;
    }

    /**
     * What the remote GUI shows of the application.
     */
    public static class RemoteGuiInformation
    {
        private final URL logoURL;

        private RemoteGuiInformation( URL logoURL )
        {
            this.logoURL = logoURL;
        }

        /**
         * @return the logo of the application
         */
        public URL getLogoURL()
        {
            return logoURL;
        }
    }
}
