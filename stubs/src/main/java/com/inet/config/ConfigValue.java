// Stand-in for the host server's API: a value of the configuration, read as an object.
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * The value of a {@link ConfigKey} in the current configuration, read as an object. Each {@link #get()} reads the
 * current text, so a change through {@link Configuration#put(String, String)} is seen at once. Subclasses change how
 * the text is read by overriding {@link #convert(String)} or {@link #setValue(String)}.
 *
 * @param <T> the type of the value
 */
public class ConfigValue<T>
{
    private final ConfigKey key;

    private T value;

    /**
     * @param key the key of the value
     */
    public ConfigValue( ConfigKey key )
    {
        this.key = key;
    }

    /**
     * @return the current value, or the key's default, read as object; null if neither is set
     */
    public synchronized T get()
    {
        setValue( ConfigurationManager.getInstance().getCurrent().get( key.getKey(), key.getDefault() ) );
        return value;
    }

    /**
     * Sets the object from the text of the value.
     *
     * @param value the text, null if not set
     * @throws IllegalArgumentException if the text can't be read
     */
    @SuppressWarnings( "unchecked" )
    protected void setValue( String value ) throws IllegalArgumentException
    {
        this.value = value == null ? null : (T)convert( value );
    }

    /**
     * Reads the text as the type of the key.
     *
     * @param value the text
     * @return the object
     * @throws IllegalArgumentException if the text can't be read
     */
    protected Object convert( @Nonnull String value ) throws IllegalArgumentException
    {
        return key.convert( value );
    }
}
