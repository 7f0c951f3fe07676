// Stand-in for the host server's API: a file or folder of the installation.
package com.inet.plugin.fs;

/**
 * A file or folder that the server reads its resources from.
 */
public interface ResourceFile
{
    /**
     * @return the absolute path
     */
    String getAbsolutePath();
}
