// Stand-in for the host server's API: the data storage in a folder of the file system.
package com.inet.persistence.file;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A {@link Persistence} whose entries are the files below a folder.
 */
public class FilePersistence extends Persistence
{
    private final Path folder;

    /**
     * @param folder the root folder of the storage
     */
    public FilePersistence( Path folder )
    {
        this.folder = folder;
    }

    /**
     * @return the root folder of the storage
     */
    public Path getPersistenceFolder()
    {
        return folder;
    }

    @Override
    public PersistenceEntry resolve( String path )
    {
        String relative = path.startsWith( "/" ) ? path.substring( 1 ) : path;
        Path file = folder.resolve( relative );
        return new PersistenceEntry()
        {
            @Override
            public String getPath()
            {
                return "/" + relative;
            }

            @Override
            public URL toURL() throws IOException
            {
                return file.toUri().toURL();
            }

            @Override
            public void setString( String content ) throws IOException
            {
                Files.createDirectories( file.toAbsolutePath().getParent() );
                Files.write( file, content.getBytes( StandardCharsets.UTF_8 ) );
            }
        };
    }
}
