// Stand-in for the host server's API: an entry of the server's data storage.
package com.inet.persistence;

import java.io.IOException;
import java.net.URL;

/**
 * An entry of the {@link Persistence}.
 */
public interface PersistenceEntry
{
    /**
     * @return the path of the entry in the storage, starting with "/"
     */
    String getPath();

    /**
     * @return the URL of the entry
     * @throws IOException if there is no URL for it
     */
    URL toURL() throws IOException;

    /**
     * Stores a text as the content of the entry.
     *
     * @param content the text
     * @throws IOException if it can't be stored
     */
    void setString( String content ) throws IOException;
}
