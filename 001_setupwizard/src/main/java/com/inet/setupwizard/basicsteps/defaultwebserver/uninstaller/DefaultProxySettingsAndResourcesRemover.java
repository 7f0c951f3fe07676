package com.inet.setupwizard.basicsteps.defaultwebserver.uninstaller;

import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;
import com.inet.setupwizard.basicsteps.webserver.uninstaller.ProxySettingsAndResourcesRemover;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of removing proxy settings and resources for IIS.
 *
 * @see ProxySettingsAndResourcesRemover
 */
public class DefaultProxySettingsAndResourcesRemover
{
    /**
     * Removes proxy settings and resources from the IIS web server, if proxy setup meta data is available.
     *
     * @param installationDir This directory will be used to find the proxy resources.
     * @param metaDataIO Used to read/write proxy setup meta data.
     * @throws IllegalArgumentException If installationDir or metaDataIO is null.
     */
    public void removeProxySettingsAndResourcesIfNeeded( Path installationDir, ProxySetupMetaDataReader metaDataIO )
    {
        // Both arguments are checked before any meta data is read, so a null argument fails before
        // anything on disk is touched.
        if( installationDir == null )
            throw new IllegalArgumentException( "installationDir must not be null" );
        if( metaDataIO == null )
            throw new IllegalArgumentException( "metaDataIO must not be null" );

        // Without readable meta data nothing is removed; this is only logged as a warning and the
        // caller is not interrupted.
        ProxySetupMetaData setupMetaData = metaDataIO.read();
        if( setupMetaData == null )
        {
            SetupLogger.LOGGER.warn( "Proxy setup meta data is missing or could not be read." );
            return;
        }

        // The cleanup lambda is handed to the remover, which decides whether it runs.
        ProxySettingsAndResourcesRemover remover = new ProxySettingsAndResourcesRemover( metaDataIO );
        remover.removeProxySettingsAndResourcesIfNeeded( () -> {
            // Delete proxy resources
            Path iisSourceDir = installationDir.resolve( "IIS" );
            List<Path> filesToDelete = new ArrayList<Path>()
            {{
                add( iisSourceDir.resolve( "index.htm" ) );
                add( iisSourceDir.resolve( "web.config" ) );
                add( iisSourceDir.resolve( "ClientProxy.vb" ) );
                add( iisSourceDir.resolve( "default.aspx" ) );
            }};
            // Each file is deleted on its own, and files that are already missing are skipped.
            for( Path file : filesToDelete )
            {
                try
                {
                    FileHelper.deleteFileIfExists( file );
                }
                catch( IOException e )
                {
                    // Continue deleting resources even if one file could not be deleted.
                    SetupLogger.LOGGER.warn( e );
                }
            }

            try
            {
                // The IIS directory is removed only when nothing is left in it, so files not in
                // the list above are kept.
                if( Files.exists( iisSourceDir ) && isDirectoryEmpty( iisSourceDir ) )
                    FileHelper.deleteFileIfExists( iisSourceDir );
            }
            catch( IOException e )
            {
                // The empty directory could not be removed.
                SetupLogger.LOGGER.warn( e );
            }
        } );
    }

    /**
     * Checks only for a first entry instead of listing the whole directory; try-with-resources
     * closes the stream even if iteration fails.
     */
    private static boolean isDirectoryEmpty( Path dir ) throws IOException
    {
        try( DirectoryStream<Path> dirStream = Files.newDirectoryStream( dir ) )
        {
            return !dirStream.iterator().hasNext();
        }
    }
}
