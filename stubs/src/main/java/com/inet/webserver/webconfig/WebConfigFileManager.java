// Stand-in for the host server's API: reads the web configuration file, <host.dataDir>/webconfig.json.
package com.inet.webserver.webconfig;

import com.inet.lib.json.Json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the web configuration of the server: the JSON file {@code webconfig.json} in the data folder (system property
 * {@code host.dataDir}, default {@code data}), such as {@code {"UUID":"..."}}.
 */
public class WebConfigFileManager
{
    /**
     * The content of the web configuration.
     *
     * @param UUID the id of this installation
     */
    public record WebConfig( java.util.UUID UUID )
    {
    }

    /**
     * @return the web configuration file, which need not exist
     */
    public static File getWebConfigFile()
    {
        return new File( System.getProperty( "host.dataDir", "data" ), "webconfig.json" );
    }

    /**
     * @return the content of the web configuration file
     * @throws IOException if the file can't be read
     */
    public WebConfig read() throws IOException
    {
        return new Json().fromJson( new String( Files.readAllBytes( getWebConfigFile().toPath() ), StandardCharsets.UTF_8 ), WebConfig.class );
    }
}
