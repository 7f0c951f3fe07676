// Stand-in for the host server's API: what the index page of a remote GUI module is built from.
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The path, the index template, the name and the script paths of a module's page. See
 * {@link AngularContentService#serveTemplate} for how the template uses them.
 */
public class ModuleMetaData
{
    private final String path;

    private final URL template;

    private final List<String> jsPaths = new ArrayList<>();

    private String name;

    /**
     * @param path the path of the module, e.g. "/setup"
     * @param template the index template
     */
    public ModuleMetaData( String path, URL template )
    {
        this.path = path;
        this.template = template;
    }

    /**
     * @param jsPath a script path, relative to the module path
     */
    public void addJsPath( String jsPath )
    {
        jsPaths.add( jsPath );
    }

    /**
     * @param name the display name of the module
     */
    public void setName( String name )
    {
        this.name = name;
    }

    String getPath()
    {
        return path;
    }

    URL getTemplate()
    {
        return template;
    }

    List<String> getJsPaths()
    {
        return jsPaths;
    }

    String getName()
    {
        return name;
    }
}
