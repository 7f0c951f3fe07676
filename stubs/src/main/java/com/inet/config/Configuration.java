// Stand-in for the host server's API: keeps the configuration in a properties file of the data folder.
package com.inet.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A set of configuration values. Each change is written to its file at once, so the values survive a restart.
 */
public class Configuration
{
    private final String name;

    private final int scope;

    private final File file;

    private final Properties values = new Properties();

    /**
     * Loads the values from the file if it exists.
     *
     * @param name the name of the configuration
     * @param scope the scope of the configuration
     * @param file the file that holds the values
     */
    Configuration( String name, int scope, File file )
    {
        this.name = name;
        this.scope = scope;
        this.file = file;
        if( file.isFile() )
        {
            try( Reader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) )
            {
                values.load( reader );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }
    }

    /**
     * @return the name of the configuration
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the scope of the configuration, see {@link ConfigurationManager#getScopeName(int)}
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * @param key the key
     * @return the set value, null if not set
     */
    public String get( String key )
    {
        return values.getProperty( key );
    }

    /**
     * @param key the key
     * @param defaultValue the value to return if none is set
     * @return the set value or the default
     */
    public String get( String key, String defaultValue )
    {
        return values.getProperty( key, defaultValue );
    }

    /**
     * @param key the key
     * @return the set value or the key's default
     */
    public String get( ConfigKey key )
    {
        return get( key.getKey(), key.getDefault() );
    }

    /**
     * Sets a value and writes the configuration to its file.
     *
     * @param key the key
     * @param value the new value, null removes the value
     * @throws UncheckedIOException if the file can't be written
     */
    public synchronized void put( String key, String value )
    {
        if( value == null )
        {
            values.remove( key );
        }
        else
        {
            values.setProperty( key, value );
        }
        try
        {
            Files.createDirectories( file.getAbsoluteFile().getParentFile().toPath() );
            try( Writer writer = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ) )
            {
                values.store( writer, null );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Sets a value and writes the configuration to its file.
     *
     * @param key the key
     * @param value the new value, null removes the value
     * @throws UncheckedIOException if the file can't be written
     */
    public void put( ConfigKey key, String value )
    {
        put( key.getKey(), value );
    }
}
