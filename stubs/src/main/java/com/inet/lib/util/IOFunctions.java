// Stand-in for the host server's API: stream helpers.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for streams.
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
}
