package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Migrates one kind of file of the persistence user folders, which are named by login name, to the user account.
 * Registered at the ServerPluginManager; the {@link PersistenceUserDataMigrator} hands each file to the first
 * migrator that is responsible for it and deletes the file after its migration.
 */
public interface PersistenceUserFolderMigrator
{
    /**
     * @param path a file below a user folder
     * @return true if this migrator migrates the file
     */
    boolean isResponsibleFor( Path path );

    /**
     * Migrates the file to the account.
     *
     * @param filetoMigrate the file
     * @param userAccountId the id of the account of the user folder
     * @param userData the user data of the account, stored after all files of the user folder are migrated
     * @throws IOException if the file could not be migrated; it is kept then
     */
    void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) throws IOException;
}
