// Stand-in for the host server's API: thread helpers.
package com.inet.thread;

import java.io.IOException;
import java.util.Map;

/**
 * Helper for threads.
 */
public class ThreadUtils
{
    /**
     * Writes the stack of each live thread.
     *
     * @param out the target
     * @throws IOException if the target can't be written
     */
    public static void threadDump( Appendable out ) throws IOException
    {
        for( Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet() )
        {
            Thread thread = entry.getKey();
            out.append( '"' ).append( thread.getName() ).append( "\" " ).append( String.valueOf( thread.getState() ) ).append( '\n' );
            for( StackTraceElement element : entry.getValue() )
            {
                out.append( "\tat " ).append( element.toString() ).append( '\n' );
            }
            out.append( '\n' );
        }
    }
}
