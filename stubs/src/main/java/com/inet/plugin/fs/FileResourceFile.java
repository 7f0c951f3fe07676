// Stand-in for the host server's API: a resource file that is a file of the file system.
package com.inet.plugin.fs;

import java.io.File;

/**
 * A {@link ResourceFile} in the file system.
 */
public class FileResourceFile implements ResourceFile
{
    private final File file;

    /**
     * @param file the file or folder
     */
    public FileResourceFile( File file )
    {
        this.file = file;
    }

    @Override
    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }
}
