/*
 * Brings an existing IIS or Apache proxy setup up to date after the application has been upgraded,
 * using proxy meta data stored in the configuration. hasPendingTasks compares the version recorded
 * in that meta data with the running application version. execute0 then removes the old proxy
 * resources, records the current version, and either rebuilds the IIS proxy or converts an Apache
 * setup to standalone. Every method uses the metaDataIO field, so reads, saves and the delete in
 * deleteProxyMetaData all act on the same stored meta data.
 */
package com.inet.setupwizard.basicsteps.defaultwebserver.update;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.basicsteps.defaultwebserver.DefaultMicrosoftIISExecutionTask;
import com.inet.setupwizard.basicsteps.defaultwebserver.uninstaller.DefaultProxySettingsAndResourcesRemover;
import com.inet.setupwizard.basicsteps.updatewebserver.UpdateWebServerStep;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.shared.utils.Version;

import java.nio.file.Path;

/**
 * Default implementation of {@link UpdateWebServerStep}.
 *
 * @see UpdateWebServerStep
 */
public class DefaultUpdateWebServerStep extends UpdateWebServerStep
{
    private final Path installationDir;

    /**
     * Reads, saves and deletes the proxy setup meta data held in the configuration; it is created
     * once per step and is also handed to the resource remover.
     */
    private final ProxySetupMetaDataInConfigurationIO metaDataIO;

    public DefaultUpdateWebServerStep( Path installationDir )
    {
        if( installationDir == null )
            throw new IllegalArgumentException( "installationDir must not be null" );

        this.installationDir = installationDir;
        metaDataIO = new ProxySetupMetaDataInConfigurationIO();
    }

    @Override
    public boolean hasPendingTasks()
    {
        ProxySetupMetaData setupMetaData = metaDataIO.read();
        if( setupMetaData == null )
        {
            // No proxy setup meta data available.
            return false;
        }

        String proxyType = setupMetaData.getProxyType();
        // Only these two proxy types are updated; any other value, such as standalone, means there
        // is nothing to refresh.
        boolean isKnownProxy = "iis".equals( proxyType ) || "apache".equals( proxyType );
        if( !isKnownProxy )
        {
            // Standalone or not known yet. -> Nothing to do at this point.
            return false;
        }

        ApplicationDescription appDesc = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        Version currentVersion = appDesc.getVersion();
        Version metaDataVersion = new Version( setupMetaData.getVersion() );
        // Pending only when the running version is strictly higher than the one recorded at the
        // last setup or update, so a completed run, which stores the current version, clears the
        // pending state.
        return currentVersion.isHigherThan( metaDataVersion );
    }

    @Override
    public void execute0( EmptyStepConfig stepConfig ) throws StepExecutionException
    {
        // The meta data is read before the remover runs, and the remover receives the same
        // metaDataIO, so the proxy type, context and protocol used below come from this snapshot.
        ProxySetupMetaData currentMetaData = metaDataIO.read();

        new DefaultProxySettingsAndResourcesRemover().removeProxySettingsAndResourcesIfNeeded( installationDir, metaDataIO );

        // Recording the current version makes hasPendingTasks return false afterwards; it also
        // changes currentMetaData in place, so the Apache branch copies the already updated
        // version.
        saveCurrentVersion( currentMetaData );

        String proxyType = currentMetaData.getProxyType();
        switch( proxyType )
        {
            case "iis" :
                SetupLogger.LOGGER.info( "[Proxy] Update the MS IIS Proxy" );
                // The IIS proxy is rebuilt with the context and protocol of the previous setup.
                DefaultMicrosoftIISExecutionTask proxyTask = new DefaultMicrosoftIISExecutionTask( installationDir, new ListenerPortSetter() );
                proxyTask.executeUpdate( currentMetaData.getContext(), currentMetaData.getProtocol() );
                break;

            case "apache" :
                SetupLogger.LOGGER.info( "[Proxy] Clear the Apache Proxy" );
                StepExecutionWarnings.get().info( () -> SetupWizardPlugin.MSG.getMsg( "webserver.apache.notSupported" ) );

                // Store the proxy type as standalone.
                ProxySetupMetaData standaloneSetupMetaData = new ProxySetupMetaData( "standalone", "", currentMetaData.getProtocol(), currentMetaData.getVersion() );
                // Overwrites the meta data saved just before with type standalone and an empty
                // context, so hasPendingTasks returns false for this installation from then on.
                saveCurrentVersion( standaloneSetupMetaData );
                break;

            default :
                // hasPendingTasks returns false for every type other than iis and apache, so the
                // step is not expected to run for them.
                throw new IllegalStateException( "This step cannot be executed for standalone" );
        }
    }

    /**
     * Stamps the given meta data with the running application version and persists it; the object
     * passed in is changed in place.
     */
    private void saveCurrentVersion( ProxySetupMetaData currentMetaData ) throws StepExecutionException
    {
        ApplicationDescription appDesc = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        Version currentVersion = appDesc.getVersion();
        currentMetaData.setVersion( currentVersion.toString() );
        metaDataIO.save( currentMetaData );
    }

    @Override
    protected void deleteProxyMetaData()
    {
        metaDataIO.delete();
    }
}
