package com.inet.setupwizard.basicsteps.webserver;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Interface to read and write meta data in/from a settings file.
 *
 * @deprecated Replaced by non file based {@link ProxySetupMetaDataInConfigurationIO}
 */
@Deprecated
public class ProxySetupMetaDataInFileIO implements ProxySetupMetaDataReader {

    /**
     * Name of the settings file.
     */
    public static final String FILE_NAME = "proxyMetaData.settings";

    private final Path settingsFile;

    /**
     * Constructs a new ProxySetupMetaDataInFileIO which accesses a settings file below the passed directory.
     *
     * @param workingDir
     *            the directory having the settings file, must not be {@code null}
     */
    public ProxySetupMetaDataInFileIO( Path workingDir ) {
        if( workingDir == null ) {
            throw new IllegalArgumentException( "workingDir must not be null" );
        }

        // The directory must exist at construction time; the settings file itself may be missing.
        if( !Files.isDirectory( workingDir ) ) {
            throw new IllegalArgumentException( "workingDir must denote existing directory" );
        }

        settingsFile = workingDir.resolve( FILE_NAME );
    }

    /**
     * Reads meta data from the settings file.
     *
     * @return the read data or null, if the file is not existing.
     */
    @Override
    public ProxySetupMetaData read() {
        // A missing file is a normal case and means no metadata.
        if( !Files.exists( settingsFile ) ) {
            return null;
        }

        try {
            List<String> lines = Files.readAllLines( settingsFile, StandardCharsets.UTF_8 );
            // An empty file means no metadata.
            if( lines.isEmpty() ) {
                return null;
            }
            // Only the first line is parsed; save writes the JSON as a single line, and any
            // further lines are ignored.
            String json = lines.get( 0 );

            Json jsonParser = new Json();
            ProxySetupMetaData metaData = jsonParser.fromJson( json, ProxySetupMetaData.class );
            // Rebuilding through the constructor validates the stored values. An invalid type or
            // version throws IllegalArgumentException, which the catch below does not handle.
            return new ProxySetupMetaData( metaData.getProxyType(), metaData.getContext(), metaData.getProtocol(), metaData.getVersion() );
        } catch( IOException | JsonException ex ) {
            return null;
        }
    }

    /**
     * Writes data to the settings file.
     *
     * @param serverMetaData the data to write.
     * @throws IOException if an io exception occurs during writing
     * @throws IllegalArgumentException if {@code serverMetaData} is {@code null}
     */
    @Override
    public void save( ProxySetupMetaData serverMetaData ) throws IOException {
        if( serverMetaData == null ) {
            throw new IllegalArgumentException( "data must not be null" );
        }

        Json jsonParser = new Json();
        String json = jsonParser.toJson( serverMetaData );

        // With no open options, Files.write creates or truncates the file, so earlier content is
        // replaced entirely.
        Files.write( settingsFile, Arrays.asList( json ), StandardCharsets.UTF_8 );
    }

    /**
     * Deletes the settings file if it exists.
     *
     * @throws IOException
     *            if an io exception occurs during deleting
     */
    public void deleteFileIfExists() throws IOException {
        FileHelper.deleteFileIfExists( settingsFile );
    }

    /**
     * {@inheritDoc}
     * Logs an error if deletion fails.
     *
     * @see #deleteFileIfExists()
     */
    @Override
    public void delete() {
        // Failures are logged instead of thrown, so callers of delete, such as the migrator, never
        // see an exception from it.
        try {
            deleteFileIfExists();
        } catch( IOException ex ) {
            SetupLogger.LOGGER.error( ex );
        }
    }
}
