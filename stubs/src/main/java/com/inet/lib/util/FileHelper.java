// Stand-in for the host server's API: file operations.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Helper for files.
 */
public class FileHelper
{
    /**
     * Deletes a file or an empty directory.
     *
     * @param file the file
     * @throws IOException if it exists and can't be deleted
     */
    public static void deleteFileIfExists( Path file ) throws IOException
    {
        Files.deleteIfExists( file );
    }

    /**
     * Writes the content of a resource into a file. Missing parent directories are created, an existing file is
     * replaced.
     *
     * @param url the resource
     * @param target the file
     * @throws IOException if the resource can't be read or the file can't be written
     */
    public static void copyResource( URL url, Path target ) throws IOException
    {
        Path parent = target.toAbsolutePath().getParent();
        if( parent != null )
        {
            Files.createDirectories( parent );
        }
        try( InputStream in = url.openStream() )
        {
            Files.copy( in, target, StandardCopyOption.REPLACE_EXISTING );
        }
    }
}
