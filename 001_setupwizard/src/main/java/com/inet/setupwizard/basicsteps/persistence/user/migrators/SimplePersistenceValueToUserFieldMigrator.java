/*
 * Migrates one user-folder file into a typed user field. A caller first asks isResponsibleFor with
 * a file path. For a matching file, migrate reads the whole file as UTF-8 text, passes it to the
 * subclass's convert, and puts the result into the given user data. The target path and field are
 * fixed at construction.
 */
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import com.inet.id.GUID;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class SimplePersistenceValueToUserFieldMigrator<T> implements PersistenceUserFolderMigrator {

    private Path pathToMigrate;

    private UserField<T> userFieldToSaveTo;

    public SimplePersistenceValueToUserFieldMigrator( Path pathToMigrate, UserField<T> userFieldToSaveTo ) {
        this.pathToMigrate = pathToMigrate;
        this.userFieldToSaveTo = userFieldToSaveTo;
    }

    @Override
    public boolean isResponsibleFor( Path path ) {
        // endsWith compares whole name elements, so a pattern of data/name matches /u/data/name
        // but not /u/xdata/name.
        return path.endsWith( pathToMigrate );
    }

    @Override
    public void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) throws IOException {
        userData.put( userFieldToSaveTo, convert( readFileContent( filetoMigrate ) ) );
    }

    /**
     * Converts the UTF-8 content of the migrated file into the value stored in the user field.
     */
    protected abstract T convert( String fileContent );

    private String readFileContent( Path path ) throws IOException {
        return new String( Files.readAllBytes( path ), StandardCharsets.UTF_8 );
    }
}
