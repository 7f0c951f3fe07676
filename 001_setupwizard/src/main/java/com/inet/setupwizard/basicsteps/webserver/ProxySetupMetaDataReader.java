package com.inet.setupwizard.basicsteps.webserver;

import java.io.IOException;

/**
 * Interface to read, write and delete proxy setup meta data.
 */
public interface ProxySetupMetaDataReader {

    /**
     * Reads the meta data.
     *
     * @return the read data or null, if no data is stored.
     */
    public ProxySetupMetaData read();

    /**
     * Deletes the meta data if it exists.
     */
    public void delete();

    /**
     * Writes the meta data.
     *
     * @param serverMetaData the data to write.
     * @throws IOException if an io exception occurs during writing
     * @throws IllegalArgumentException if data is {@code null}
     */
    public void save( ProxySetupMetaData serverMetaData ) throws IOException;
}
