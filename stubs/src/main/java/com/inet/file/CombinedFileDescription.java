// Stand-in for the host server's API: registers a combined file for the plug-in that serves it.
package com.inet.file;

/**
 * Describes a part of a combined file: the plug-in that serves the file (e.g. "remotegui"), the file name and the
 * priority. Parts with the same plug-in and name are served one after another in ascending priority.
 */
public class CombinedFileDescription
{
    private final String pluginId;

    private final int priority;

    private final String name;

    private final FileCombiner.CombinedFile file;

    /**
     * Creates a description with priority 0.
     *
     * @param pluginId the plug-in that serves the file
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( String pluginId, String name, FileCombiner.CombinedFile file )
    {
        this( pluginId, 0, name, file );
    }

    /**
     * @param pluginId the plug-in that serves the file
     * @param priority the order among the parts of the same file
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( String pluginId, int priority, String name, FileCombiner.CombinedFile file )
    {
        this.pluginId = pluginId;
        this.priority = priority;
        this.name = name;
        this.file = file;
    }

    /**
     * @return the plug-in that serves the file
     */
    public String getPluginId()
    {
        return pluginId;
    }

    /**
     * @return the order among the parts of the same file
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @return the file name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the content
     */
    public FileCombiner.CombinedFile getFile()
    {
        return file;
    }
}
