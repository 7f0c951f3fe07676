/*
 * Copies one user-folder file into the user's binary data store under a fixed key instead of a
 * user field. Responsibility is decided by matching the end of the path. migrate streams the
 * file's raw bytes to the UserManager singleton for the given account id.
 */
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import com.inet.id.GUID;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class StringPersistenceValueToBinaryMigrator implements PersistenceUserFolderMigrator {

    private Path pathToMigrate;

    private BinaryDataKey binaryDataKeyToMigrateTo;

    public StringPersistenceValueToBinaryMigrator( Path pathToMigrate, BinaryDataKey binaryDataKeyToMigrateTo ) {
        this.binaryDataKeyToMigrateTo = binaryDataKeyToMigrateTo;
        this.pathToMigrate = pathToMigrate;
    }

    @Override
    public boolean isResponsibleFor( Path path ) {
        return path.endsWith( pathToMigrate );
    }

    @Override
    public void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) throws IOException {
        // Bytes are streamed as they are, with no charset decoding, and try-with-resources closes
        // the file even if storing fails.
        try ( InputStream stream = Files.newInputStream( filetoMigrate ) ) {
            UserManager.getInstance().storeBinaryData( userAccountId, binaryDataKeyToMigrateTo, stream, -1 );
        }
    }
}
