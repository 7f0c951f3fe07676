/*
 * Supplies the Long parsing step for the shared migrator that reads a user-folder file and stores
 * its value in a user field.
 */
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import com.inet.usersandgroups.api.UserField;

import java.nio.file.Path;

public class LongPersistenceValueToUserFieldMigrator extends SimplePersistenceValueToUserFieldMigrator<Long> {

    public LongPersistenceValueToUserFieldMigrator( Path pathToMigrate,
                                                    UserField<Long> userFieldToSaveTo ) {
        super( pathToMigrate, userFieldToSaveTo );
    }

    @Override
    protected Long convert( String fileContent ) {
        // Trimming lets " 42\n" parse as 42; empty or non-numeric text throws
        // NumberFormatException.
        return Long.valueOf( fileContent.trim() );
    }

}
