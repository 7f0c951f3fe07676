package com.inet.setupwizard.servicemethods;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.webserver.webconfig.WebConfigFileManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Provides the persisted setup uuid.
 *
 */
public class SetupUuidProvider
{

    /**
     * Null until the first getter call, then loaded once per instance.
     */
    private UUID uuid;

    private String uuidFilePath;

    /**
     * @return uuid
     */
    public String getUuidString()
    {
        ensureLoaded();
        return uuid.toString();
    }

    /**
     * @return the path to the UUID containing persistent file
     * @throws IOException if something fails
     */
    public String getUuidFilePath() throws IOException
    {
        ensureLoaded();
        return uuidFilePath;
    }

    /**
     * Loads the uuid if needed
     */
    private void ensureLoaded()
    {
        if( uuid == null )
        {
            try
            {
                if( ServerPluginManager.getInstance().isPluginLoaded( "webserver" ) )
                {
                    // webserver plugin is loaded, use its config
                    loadFromWebConfig();
                }
                else
                {
                    loadOrCreatePersistent();
                }
            }
            catch( IOException e )
            {
                // I/O failures surface as an unchecked exception from both getters.
                throw new IllegalStateException( "Cannot access the webconfig file!", e );
            }
        }
    }

    /**
     * @throws IOException if the persistence can't be accessed
     */
    private void loadFromWebConfig() throws IOException
    {
        File webConfig = WebConfigFileManager.getWebConfigFile();
        // A missing or empty web config file falls back to the persistence entry.
        if( webConfig.exists() && webConfig.length() > 0 )
        {
            try
            {
                uuid = new WebConfigFileManager().read().UUID();
                uuidFilePath = webConfig.getAbsolutePath();
                return;
            }
            catch( Throwable ex )
            {
                // Any failure while reading the web config is logged, and the persistence entry is
                // used instead.
                SetupLogger.LOGGER.error( ex );
            }
        }

        loadOrCreatePersistent();
    }

    /**
     * Creates a new uuid and stores it in the persistence, if not done yet
     * 
     * @throws IOException if persistence can't be opened
     */
    private void loadOrCreatePersistent() throws IOException
    {
        if( uuid == null )
        {
            // no usable web config
            final PersistenceEntry uuidFile = Persistence.getInstance().resolve( "setup/Setup_UUID.txt" );
            if( Persistence.getInstance() instanceof FilePersistence )
            {
                // Drops the first character, a leading slash as in "/setup/Setup_UUID.txt", so the
                // path resolves inside the persistence folder.
                String relPath = uuidFile.getPath().substring( 1 );
                uuidFilePath = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder( )
                                                                             .resolve( relPath )
                                                                             .toAbsolutePath( )
                                                                             .toString( );
            }
            else
            {
                // Other persistence types report the entry's URL instead of a file path.
                uuidFilePath = uuidFile.toURL().toString();
            }
            // first time we are called, generate a new UUID
            UUID newUuid = UUID.randomUUID();
            // A new random UUID is written on each first load of this instance. No earlier value
            // is read back here. It is handed out only once it is stored, so a failed write is tried
            // again on the next call.
            uuidFile.setString( newUuid.toString() );
            uuid = newUuid;
        }
    }

}
