// Stand-in for the host server's API: reads and writes JSON by the fields of the objects, through Gson.
package com.inet.lib.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Converts objects to JSON and back. The fields of an object are its JSON properties.
 */
public class Json
{
    /**
     * @param value the object to write
     * @return the JSON text
     */
    public String toJson( Object value )
    {
        return gson( null ).toJson( value );
    }

    /**
     * @param json the JSON text
     * @param type the class to read
     * @param <T> the type to read
     * @return the read object, null for an empty text
     * @throws JsonException if the text is no valid JSON of this type
     */
    public <T> T fromJson( String json, Class<T> type )
    {
        return parse( json, type, null );
    }

    /**
     * @param json the JSON text
     * @param type the type to read, can be generic
     * @param <T> the type to read
     * @return the read object, null for an empty text
     * @throws JsonException if the text is no valid JSON of this type
     */
    public <T> T fromJson( String json, Type type )
    {
        return parse( json, type, null );
    }

    /**
     * Reads an object and collects the properties that have no field.
     *
     * @param json the JSON text
     * @param type the class to read
     * @param unknown gets for each read object that had properties without a field a map of these property names to
     *            their values as text
     * @param <T> the type to read
     * @return the read object, null for an empty text
     * @throws JsonException if the text is no valid JSON of this type
     */
    public <T> T fromJson( String json, Class<T> type, Map<Object, Object> unknown )
    {
        return parse( json, type, unknown );
    }

    private <T> T parse( String json, Type type, Map<Object, Object> unknown )
    {
        try
        {
            return gson( unknown ).fromJson( json, type );
        }
        catch( JsonParseException e )
        {
            throw new JsonException( e );
        }
    }

    private static Gson gson( Map<Object, Object> unknown )
    {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        if( unknown != null )
        {
            builder.registerTypeAdapterFactory( new UnknownPropertiesCollector( unknown ) );
        }
        return builder.create();
    }

    /**
     * Reads the objects of the application's classes through Gson's own adapter and notes their properties that have
     * no field.
     */
    private static class UnknownPropertiesCollector implements TypeAdapterFactory
    {
        private final Map<Object, Object> unknown;

        UnknownPropertiesCollector( Map<Object, Object> unknown )
        {
            this.unknown = unknown;
        }

        @Override
        public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> type )
        {
            Class<? super T> raw = type.getRawType();
            if( raw.isPrimitive() || raw.isArray() || raw.isEnum() || raw.isInterface() || raw.getName().startsWith( "java" ) )
            {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter( this, type );
            TypeAdapter<JsonElement> elements = gson.getAdapter( JsonElement.class );
            Set<String> fields = fieldNames( raw );
            return new TypeAdapter<T>()
            {
                @Override
                public void write( JsonWriter out, T value ) throws IOException
                {
                    delegate.write( out, value );
                }

                @Override
                public T read( JsonReader in ) throws IOException
                {
                    JsonElement tree = elements.read( in );
                    T value = delegate.fromJsonTree( tree );
                    if( value != null && tree.isJsonObject() )
                    {
                        Map<String, String> properties = new HashMap<>();
                        for( Map.Entry<String, JsonElement> property : tree.getAsJsonObject().entrySet() )
                        {
                            if( !fields.contains( property.getKey() ) )
                            {
                                JsonElement element = property.getValue();
                                properties.put( property.getKey(), element.isJsonNull() ? null
                                                : element.isJsonPrimitive() ? element.getAsString() : element.toString() );
                            }
                        }
                        if( !properties.isEmpty() )
                        {
                            unknown.put( value, properties );
                        }
                    }
                    return value;
                }
            };
        }

        private static Set<String> fieldNames( Class<?> type )
        {
            Set<String> names = new HashSet<>();
            for( Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass() )
            {
                for( Field field : c.getDeclaredFields() )
                {
                    if( (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 )
                    {
                        SerializedName name = field.getAnnotation( SerializedName.class );
                        names.add( name != null ? name.value() : field.getName() );
                    }
                }
            }
            return names;
        }
    }
}
