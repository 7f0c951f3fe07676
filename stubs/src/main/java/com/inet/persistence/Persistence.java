// Stand-in for the host server's API: the storage of the server's data; here always files, see FilePersistence.
package com.inet.persistence;

import com.inet.config.ConfigKey;
import com.inet.persistence.file.FilePersistence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The storage of the server's data. The host stores it in files: in the folder of the configuration value
 * {@link ConfigKey#APP_DATA_PATH} if it is set to a writable folder when the storage is first used, else in the folder {@code persistence} of
 * the data folder (system property {@code host.dataDir}, default {@code data}); the folder is handed out absolute.
 */
public abstract class Persistence
{
    private static Persistence instance;

    /**
     * @return the storage, created on the first call
     */
    public static synchronized Persistence getInstance()
    {
        if( instance == null )
        {
            // a configured app data folder that can't be written is passed over, as the host server does
            String appData = ConfigKey.APP_DATA_PATH.getCurrent();
            Path folder = appData != null && Files.isDirectory( Paths.get( appData ) ) && Files.isWritable( Paths.get( appData ) )
                            ? Paths.get( appData ) : Paths.get( System.getProperty( "host.dataDir", "data" ), "persistence" );
            instance = new FilePersistence( folder.toAbsolutePath() );
        }
        return instance;
    }

    /**
     * @return true if the data is stored in files
     */
    public static boolean isFilePersistence()
    {
        return getInstance() instanceof FilePersistence;
    }

    /**
     * @param path the path of the entry, relative to the root of the storage
     * @return the entry, which need not exist yet
     */
    public abstract PersistenceEntry resolve( String path );
}
