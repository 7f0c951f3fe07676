package com.inet.setupwizard.basicsteps;

import com.inet.lib.util.FileHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Abstract class for tools that operate on resources inside of plugins.
 */
public abstract class ResourceExtractor
{

    /**
     * Copies a resource from a plugin to a file inside the given directory. The name of the target is the name of the
     * resource.
     * 
     * @param resourceName
     *            the name of the resource to copy
     * @param targetParentDirPath
     *            the directory where the resource should be copied in
     * @throws IOException
     *             if copy operation fails.
     */
    @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN" }, justification = "This is internal supporting API" )
    public void copyResourceToDir( String resourceName, Path targetParentDirPath ) throws IOException
    {
        // resourceName serves both as the resource lookup name and as the file name below the
        // target directory.
        Path targetPath = Paths.get( targetParentDirPath.toString(), resourceName );
        copyResource( resourceName, targetPath );
    }

    /**
     * Copies a resource from a plugin into the given file.
     * 
     * @param resourceName
     *            the name of the resource to copy
     * @param targetPath
     *            the actual target file where the content of the resource should be written to
     * @throws IOException
     *             if copy operation fails
     */
    public void copyResource( String resourceName, Path targetPath ) throws IOException
    {
        // getClass() is the concrete subclass. Relative names resolve against that subclass's
        // package, and names starting with "/" resolve against the classpath root.
        URL url = getClass().getResource( resourceName );
        FileHelper.copyResource( url, targetPath );
    }

    /**
     * Read all lines from a resource file.
     * 
     * @param resourceName
     *            the name of the resource to read.
     * @return the contents lines from the resource.
     * @throws IOException
     *             if reading the resource fails
     */
    public List<String> readAllLines( String resourceName ) throws IOException
    {
        URL url = getClass().getResource( resourceName );
        try (InputStream in = url.openStream())
        {
            // newDecoder() reports malformed UTF-8 as an IOException instead of substituting
            // replacement characters.
            BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8.newDecoder() ) );
            List<String> ret = new ArrayList<>();
            String line = "";
            // Line terminators are dropped; an empty resource yields an empty list.
            while( ( line = reader.readLine() ) != null )
            {
                ret.add( line );
            }
            return ret;
        }
    }
}
