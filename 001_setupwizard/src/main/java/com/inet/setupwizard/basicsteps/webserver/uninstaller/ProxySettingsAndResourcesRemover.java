package com.inet.setupwizard.basicsteps.webserver.uninstaller;

import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Removes proxy settings and resources which were added to the proxy server. 
 */
public class ProxySettingsAndResourcesRemover {

    private final CommandExecutor commandExecutor = new CommandExecutor();
    
    private final ProxySetupMetaDataReader metaDataReader;
    
    /**
     * Creates a new {@link ProxySettingsAndResourcesRemover} to undo proxy related installation tasks.
     * @param metaDataReader the reader that yields the proxy setup meta data
     */
    public ProxySettingsAndResourcesRemover(ProxySetupMetaDataReader metaDataReader) {
        if(metaDataReader == null) {
            throw new IllegalArgumentException("metaDataReader must not be null");
        }
        this.metaDataReader = metaDataReader;
    }

    /**
     * Removes proxy settings and resources which were added to a proxy server if needed.
     * @param microsoftIISProxyResourcesRemovalTask code that removes Microsoft IIS resources
     */
    public void removeProxySettingsAndResourcesIfNeeded(MicrosoftIISProxyResourcesRemovalTask microsoftIISProxyResourcesRemovalTask) {
        // Without readable metadata nothing is removed; the error is logged and the method returns
        // normally.
        ProxySetupMetaData metaData = metaDataReader.read();
        if (metaData == null) {
            SetupLogger.LOGGER.error("Proxy setup meta data is missing or could not be read.");
            return;
        }

        // Only the "iis" proxy type is handled; any other type returns without doing anything.
        if ("iis".equals(metaData.getProxyType())) {
            // The resource task is optional and runs before the context check, so resources are
            // removed even when the context is missing.
            if(microsoftIISProxyResourcesRemovalTask != null) {
                microsoftIISProxyResourcesRemovalTask.removeProxyResourcesOfMicrosoftIIS();
            }

            String context = metaData.getContext();
            // A blank context is rejected so the delete command never targets the bare "Default
            // Web Site/" path.
            if (context == null || context.trim().isEmpty()) {
                SetupLogger.LOGGER.error(
                        "Could not remove proxy settings because proxy setup meta data does not include value of the context.");
                return;
            }
            removeProxySettingsOfMicrosoftIIS(context);
        }
    }

    /**
     * Removes proxy deployment settings from the Microsoft IIS.
     * @param context the context of the application in the Default Web Site
     */
    public void removeProxySettingsOfMicrosoftIIS(String context) {
        Path appcmdExe = Paths.get(System.getenv("WINDIR") == null ? "" : System.getenv("WINDIR"), "system32", "inetsrv", "appcmd.exe");
        if (!Files.isExecutable(appcmdExe)) {
            SetupLogger.LOGGER
                    .error("Could not remove proxy settings from Microsoft IIS because AppCmd.exe command line can not be found");
            return;
        }
        try {
            // Both parts are quoted because the path may contain spaces, e.g. context "app" gives
            // "<WINDIR>\system32\inetsrv\appcmd.exe" delete app "Default Web Site/app".
            String command = String.format("\"%s\" delete app \"Default Web Site/%s\"", appcmdExe, context);
            commandExecutor.executeCommand(command);
        } catch (CommandExecutor.UnsuccessfulExecutionException e) {
            SetupLogger.LOGGER.error(e);
        }
    }

    /**
     * Code that removes Microsoft IIS resources
     */
    public interface MicrosoftIISProxyResourcesRemovalTask {
        
        /**
         * Removes resources from the Microsoft IIS machine
         */
        public void removeProxyResourcesOfMicrosoftIIS();

    }
    
}
