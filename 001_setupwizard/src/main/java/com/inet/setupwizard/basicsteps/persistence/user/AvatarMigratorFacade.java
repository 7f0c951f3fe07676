package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.usersandgroups.api.user.UserManager;

/**
 * Migrates the avatars that are still kept by user name to the user accounts. The product hands it to the
 * {@link MigratePersistenceUserNameToIdStep}.
 */
public interface AvatarMigratorFacade
{
    /**
     * @return true if there are avatars to migrate
     */
    boolean haveAvatarToMigrate();

    /**
     * Migrates the avatars to the user accounts.
     *
     * @param userManager the user manager of the accounts
     */
    void migrateAvatar( UserManager userManager );
}
