// Stand-in for the host server's API: combines resources and client texts into one file that the remote GUI serves.
package com.inet.file;

import com.inet.classloader.I18nMessages;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds the files that are combined from several parts.
 */
public class FileCombiner
{
    /**
     * A file whose content is its parts in the order they were added, each followed by a line break. A resource part
     * is the resource's bytes; a messages part is the line {@code var i18n = {"key":"text",...};} with the texts of the
     * bundle in the locale of the request, so the page reads a text as {@code i18n["key"]}.
     */
    public static class CombinedFile
    {
        private final String contentType;

        private final List<Object> parts = new ArrayList<>();

        /**
         * @param contentType the content type of the combined file
         * @param urls the resources the file starts with
         */
        public CombinedFile( String contentType, URL[] urls )
        {
            this.contentType = contentType;
            parts.addAll( Arrays.asList( urls ) );
        }

        /**
         * @param loader the class that the resource name is relative to
         * @param name the name of the resource
         */
        public void add( Class<?> loader, String name )
        {
            add( loader.getResource( name ) );
        }

        /**
         * @param url the resource to add
         */
        public synchronized void add( URL url )
        {
            parts.add( url );
        }

        /**
         * @param messages the client texts to add as JavaScript object
         */
        public synchronized void addMessages( I18nMessages messages )
        {
            parts.add( messages );
        }

        /**
         * @return the content type of the combined file
         */
        public String getContentType()
        {
            return contentType;
        }

        /**
         * Writes the combined content.
         *
         * @param out the target
         * @param locale the locale of the client texts
         * @throws IOException if a resource can't be read or the target can't be written
         */
        public synchronized void write( OutputStream out, Locale locale ) throws IOException
        {
            for( Object part : parts )
            {
                if( part instanceof I18nMessages )
                {
                    String json = new Json().toJson( ((I18nMessages)part).getMessages( locale ) );
                    out.write( ("var i18n = " + json + ";").getBytes( StandardCharsets.UTF_8 ) );
                }
                else
                {
                    try( InputStream in = ((URL)part).openStream() )
                    {
                        in.transferTo( out );
                    }
                }
                out.write( '\n' );
            }
        }
    }
}
