// Stand-in for the host server's API: stream and folder helpers.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Helper for streams and folders.
 */
public class IOFunctions
{
    /**
     * Copies all remaining bytes; neither stream is closed.
     *
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException
    {
        in.transferTo( out );
    }

    /**
     * Deletes a folder with all its content, or a single file.
     *
     * @param dir the folder
     * @throws IOException if an entry can't be deleted
     */
    public static void deleteDir( Path dir ) throws IOException
    {
        try( Stream<Path> paths = Files.walk( dir ) )
        {
            for( Path path : (Iterable<Path>)paths.sorted( Comparator.reverseOrder() )::iterator )
            {
                Files.delete( path );
            }
        }
    }
}
