package com.inet.setupwizard.servicemethods;

import com.inet.webserver.webconfig.WebConfig;
import com.inet.webserver.webconfig.WebConfigFileManager;

import java.io.IOException;

/**
 * Standard UUID source that uses the WebConfig UUID
 */
public class WebConfigUuidSource
{
    /**
     * Read lazily on the first getUuid and cached afterwards, so later changes to the file are not
     * seen.
     */
    private WebConfig webConfig;

    /**
     * @return webconfig UUID
     */
    public String getUuid()
    {
        try
        {
            loadWebConfig();
        }
        catch( IOException e )
        {
            // getUuid declares no checked exception, so an IOException is rethrown unchecked.
            throw new IllegalStateException( "Cannot access the webconfig file!", e );
        }
        return webConfig.UUID().toString();
    }

    /**
     * Load the webconfig if it has not been loaded already
     *
     * @throws IOException
     */
    private void loadWebConfig() throws IOException
    {
        if( webConfig == null )
        {
            webConfig = new WebConfigFileManager().read();
        }
    }


    /**
     * Get the path that should be shown in the client browser
     *
     * @return the path where the webconfig is located
     * @throws IOException
     */
    public String getWebConfigPath() throws IOException
    {
        // This does not read or use the cached webConfig. It only resolves the file location.
        return WebConfigFileManager.getWebConfigFile().getAbsolutePath();
    }

}
