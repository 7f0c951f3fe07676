/*
 * Stores a migrated file's text in a String user field exactly as read.
 */
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import com.inet.usersandgroups.api.UserField;

import java.nio.file.Path;

public class StringPersistenceValueToUserFieldMigrator extends SimplePersistenceValueToUserFieldMigrator<String> {

    public StringPersistenceValueToUserFieldMigrator( Path pathToMigrate, UserField<String> userFieldToSaveTo ) {
        super( pathToMigrate, userFieldToSaveTo );
    }

    @Override
    protected String convert( String fileContent ) {
        // No trimming happens here, so a trailing newline in the file stays in the stored value.
        return fileContent;
    }

}
