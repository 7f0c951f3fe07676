/*
 * Wraps the persistence user-data migration as an automatic setup step. The constructor builds one
 * PersistenceUserDataMigrator; hasPendingTasks asks it, through a cached check, whether there is
 * work. execute first waits on the user manager through UserManagerWait and then runs the
 * migration. The step reports itself as irreversible for every configuration, and takes its texts
 * from the plugin message bundle and its priority from BasicStepPriorities.
 */
package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.basicsteps.UserManagerWait;

import java.util.Map;

/**
 * Migrates persistence user folders from user names to account IDs.
 */
public class MigratePersistenceUserNameToIdStep extends AutoSetupStep
{
    public static final String UNKNOWN_USER_DATA = "Unknown user data";

    /**
     * The key for the setup step
     */
    public static final StepKey KEY = new StepKey( "MigratePersistenceUserNameToID" );

    /**
     * Created once per step, so the cached pending state read by hasPendingTasks belongs to the
     * same migrator that execute runs and that resets the cache afterwards.
     */
    private PersistenceUserDataMigrator userDataMigrator;

    /**
     * Create new step
     * 
     * @param createNewUsers whether to create new user account from persistence data or not
     * @param avatarMigrator the avatar migrator to use
     */
    public MigratePersistenceUserNameToIdStep( boolean createNewUsers, AvatarMigratorFacade avatarMigrator )
    {
        this.userDataMigrator = new PersistenceUserDataMigrator( createNewUsers, avatarMigrator );
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return SetupWizardPlugin.MSG.getMsg( "migrateUsernameToId.displayname" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        return userDataMigrator.willMigrateUserData();
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        // Placed before migrate so the user manager wait has finished before accounts are looked
        // up or created.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

        userDataMigrator.migrate();
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return BasicStepPriorities.MIGRATE_USERES_NAME_TO_ID;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> SetupWizardPlugin.MSG.getMsg( "migrateUsernameToId.executionMessage" );
    }

    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig settings )
    {
        // True for every configuration, because the migrator deletes migrated files and the old
        // user folders.
        return true;
    }

}
