// Stand-in for the host server's API: facts about the system the server runs on.
package com.inet.config.structure.core;

import java.io.File;

/**
 * Describes the system that the server runs on.
 */
public class CoreSystemStructureProvider
{
    /**
     * The structure of the core system's settings.
     */
    public static final CoreSystemStructureProvider INSTANCE = new CoreSystemStructureProvider();

    /**
     * @return true if the server runs in a Docker container, known by the file {@code /.dockerenv}
     */
    public static boolean isDocker()
    {
        return new File( "/.dockerenv" ).exists();
    }
}
