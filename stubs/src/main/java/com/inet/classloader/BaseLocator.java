// Stand-in for the host server's API: finds the installation folder of the server, which is the working directory.
package com.inet.classloader;

import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;

/**
 * Finds the folder that the server is installed in. The server runs in its installation folder.
 */
public class BaseLocator
{
    /**
     * @return the installation folder
     */
    public static ResourceFile getBaseDirectory()
    {
        return new FileResourceFile( new File( "" ).getAbsoluteFile() );
    }
}
