package com.inet.setupwizard.servicemethods;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistence;

import java.io.IOException;
import java.util.UUID;

/**
 * UUID source that generates a random UUID and stores it in a persistence entry.
 */
public class PersistentUuidSource extends WebConfigUuidSource
{
    private String uuidFilePath;

    private UUID uuid;

    private void loadUuidFile() throws IOException
    {
        // uuid doubles as the "already loaded" flag. The UUID is generated once per instance, and
        // each new instance writes a fresh UUID over the stored one. It is set only once it is
        // stored, so a failed write is tried again on the next call.
        if( uuid == null )
        {
            PersistenceEntry idFile = Persistence.getInstance().resolve( "setup/Setup_UUID.txt" );
            // File persistence yields an absolute file system path. Any other persistence yields a
            // URL string.
            if( Persistence.getInstance() instanceof FilePersistence )
            {
                // the entry's path starts with a slash, dropped so that it resolves inside the folder
                uuidFilePath = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder().resolve(
                                                                                                             idFile.getPath().substring( 1 ) ).toAbsolutePath().toString();
            }
            else
            {
                uuidFilePath = idFile.toURL().toString();
            }
            UUID newUuid = UUID.randomUUID();
            idFile.setString( newUuid.toString() );
            uuid = newUuid;
        }
    }

    @Override
    public String getWebConfigPath() throws IOException
    {
        // Asking for the path also creates and writes the UUID file on first use.
        loadUuidFile();
        return uuidFilePath;
    }

    @Override
    public String getUuid()
    {
        try
        {
            loadUuidFile();
        }
        catch( IOException e )
        {
            throw new IllegalStateException( "Cannot create file for the UUID", e );
        }
        return uuid.toString();
    }

}
