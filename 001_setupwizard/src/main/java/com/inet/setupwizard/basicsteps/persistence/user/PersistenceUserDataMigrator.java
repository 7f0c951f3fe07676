/*
 * Moves per-user data out of the file persistence's Users folder, where subfolders are named after
 * user names, into the user data of the matching account IDs. willMigrateUserData caches whether
 * there is work: a regular file under Users that a registered PersistenceUserFolderMigrator plugin
 * claims, or an avatar to migrate. migrate first migrates avatars. For each user folder it then
 * decodes the name, resolves or creates the account, hands each file to a responsible migrator,
 * and stores the collected user data. It then deletes the Users tree and warns about files no
 * migrator handled. Only FilePersistence gets the folder work.
 */
package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Migrates persistence user folder naming.
 */
public class PersistenceUserDataMigrator
{
    public static final String UNKNOWN_USER_DATA = "Unknown user data";

    /**
     * Tri-state cache for willMigrateUserData: null means not computed yet, and migrate sets it
     * back to null so the next check scans again.
     */
    private Boolean pendingMigration = null;
    private boolean createNewUsers;

    private AvatarMigratorFacade avatarMigrator;
    /**
     * Compiled lazily by decodeFolderName the first time a name contains '#', then shared by all
     * instances.
     */
    private static Pattern escapePattern;

    /**
     * Create a new migrator
     * 
     * @param createNewUsers whether to create new user accounts for unknown user folders
     * @param avatarIdMigrator the avatar migrator to use
     */
    public PersistenceUserDataMigrator( boolean createNewUsers, AvatarMigratorFacade avatarIdMigrator )
    {
        this.createNewUsers = createNewUsers;
        this.avatarMigrator = avatarIdMigrator;
    }

    public boolean willMigrateUserData()
    {
        if( pendingMigration == null )
        {
            // Because of the short-circuit, the avatar check runs only when the folder scan finds
            // no unmigrated user data.
            pendingMigration = hasUnmigratedUserData() || avatarMigrator.haveAvatarToMigrate();
        }
        return pendingMigration.booleanValue();
    }

    private boolean hasUnmigratedUserData()
    {
        if( !(Persistence.getInstance() instanceof FilePersistence) )
        {
            // we cannot migrate persistence user data stored in databases, only for file system data
            SetupWizardPlugin.LOGGER.debug( "[Migrate Username to ID] Persistence is not FilePersistence - cannot migrate." );
            return false;
        }
        Path path = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "Users" );
        if( !Files.isDirectory( path ) )
        {
            return false;
        }

        try (Stream<Path> folders = Files.list( path ))
        {
            // Stops at the first user folder holding a regular file that some migrator claims; a
            // folder whose walk throws is logged and counts as having nothing.
            return folders.anyMatch( ( userFolder ) -> {
                try (Stream<Path> list = Files.walk( userFolder ))
                {
                    return list //
                        .anyMatch( file -> {
                            if( Files.isRegularFile( file ) )
                            {
                                // The plugin list is fetched again for every regular file visited.
                                for( PersistenceUserFolderMigrator migrator : ServerPluginManager.getInstance().get( PersistenceUserFolderMigrator.class ) )
                                {
                                    if( migrator.isResponsibleFor( file ) )
                                    {
                                        return true;
                                    }
                                }
                            }

                            return false;
                        } );

                }
                catch( IOException e )
                {
                    SetupWizardPlugin.LOGGER.warn( e );
                }

                return false;
            } );
        }
        catch( IOException e )
        {
            SetupWizardPlugin.LOGGER.warn( e );
        }

        // Reached only when listing the Users folder itself fails, so a listing error is treated
        // as pending work.
        return true;
    }

    public void migrate() throws StepExecutionException
    {
        UserManager userManager = UserManager.getInstance();
        // Runs before the persistence check, so avatars are migrated even when persistence is not
        // file-based.
        avatarMigrator.migrateAvatar( userManager );

        // user data in a database is not migrated, as in hasUnmigratedUserData
        Path path = Persistence.getInstance() instanceof FilePersistence
                        ? ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "Users" ) : null;
        // The cache is reset here as well, so a later willMigrateUserData computes the answer
        // again.
        if( path == null || !Files.isDirectory( path ) )
        {
            pendingMigration = null;
            return;
        }

        // Keyed by file path relative to its user folder, so the same relative file failing in
        // several user folders adds up under one key.
        Map<Path, Integer> failedStatistic = new HashMap<>();

        try (Stream<Path> paths = Files.list( path ))
        {
            paths.forEach( userFolder -> {
                // Folder names may carry '#' escapes, which are turned back into characters before
                // the account lookup.
                String userFolderName = decodeFolderName( userFolder.getFileName().toString() );
                try
                {
                    GUID accountId = resolveAccountId( userFolderName );

                    // The account ID then comes from an anonymous LoginProcessor that reports the
                    // login source master, the login ID Master and the Administrator type.
                    if( accountId == null && "Scheduler".equalsIgnoreCase( userFolderName ) )
                    {
                        // special case: the scheduler user may not exist in the user manager but may have files saved in persistence
                        LoginProcessor dummyLoginProcessor = new LoginProcessor( null )
                        {
                            @Override
                            public String getLoginSource()
                            {
                                return "master";
                            }

                            @Override
                            public String getLoginID()
                            {
                                return "Master";
                            }

                            @Override
                            public boolean isWebUserInRole( String role )
                            {
                                return false;
                            }

                            @Override
                            public UserAccountType getUserAccountType()
                            {
                                return UserAccountType.Administrator;
                            }
                        };
                        accountId = dummyLoginProcessor.getUserAccountID();
                    }

                    // Null here means no active account matched and createNewUsers is false, or
                    // the Scheduler lookup also gave nothing.
                    if( accountId == null )
                    {
                        // the account wasn't created and the folder name was unknown so we drop the files here - no account, no
                        // need for the persistence
                        SetupWizardPlugin.LOGGER.warn( String.format( "[Migrate Username to ID] No account exists for %s - drop the old data", //
                                                                      userFolderName ) );

                        IOFunctions.deleteDir( userFolder );
                        return;
                    }
                    SetupWizardPlugin.LOGGER.info( String.format( "[Migrate Username to ID] Created/Found user %s - got accountID %s ",
                                                                  userFolderName, accountId ) );

                    //the user data migrated and explicitly needs to be registered from outside as nobody listen for every changes in this user data
                    MutableUserData userData = new MutableUserData();
                    // Migrators fill userData during the walk; it is written to the account once,
                    // after the walk, even if some entries failed.
                    migrateUserFolder( userFolder, userData, accountId, failedStatistic );
                    userManager.updateUserData( accountId, userData );

                }
                catch( IOException e )
                {
                    // An IO error in one folder is logged and reported as a step error, and the
                    // loop goes on with the next folder.
                    SetupWizardPlugin.LOGGER.error( "[Migrate Username to ID] could not migrate " + userFolder.getFileName() );
                    SetupWizardPlugin.LOGGER.error( e );
                    StepExecutionWarnings.get().error( () -> SetupWizardPlugin.MSG.getMsg( "migrateUsernameToId.error.IO", userFolder.getFileName() ) );
                }
            } );

            try
            {
                // Runs after every folder has been processed, so files left by failed entries are
                // still there to be detected.
                cleanUpUserFolder( path );
            }
            catch( IOException e )
            {
                SetupWizardPlugin.LOGGER.error( e );
                StepExecutionWarnings.get().error( () -> SetupWizardPlugin.MSG.getMsg( "migrateUsernameToId.error.cleanup",
                                                                                       e.getClass().getName() + " " + e.getMessage() ) );
            }

            // Gives one warning for each relative path, with the number of user folders in which
            // it failed.
            failedStatistic.forEach( ( p, i ) -> StepExecutionWarnings.get()
                .warn( () -> SetupWizardPlugin.MSG.getMsg( "migrateUsernameToId.warn.someFilesNotMigrated", p, i ) ) );
        }
        catch( IOException e )
        {
            // Only a failure to list the Users folder aborts the whole step.
            throw new StepExecutionException( e );
        }

        pendingMigration = null;
    }


    /**
     * Replaces each '#' followed by decimal digits with the character of that code, e.g.
     * "john#46doe" becomes "john.doe". Null, empty and '#'-free names are returned unchanged.
     */
    private static String decodeFolderName( String folderName )
    {
        if( folderName == null || folderName.length() == 0 || !folderName.contains( "#" ) )
        {
            return folderName;
        }
        if( escapePattern == null )
        {
            escapePattern = Pattern.compile( "(#(\\d+))" );
        }
        Matcher matcher = escapePattern.matcher( folderName );
        StringBuffer replacement = new StringBuffer();
        while( matcher.find() )
        {
            String str = null;
            // The cast keeps only the low 16 bits of the parsed value, and a digit run too long
            // for an int makes parseInt throw NumberFormatException.
            final char character = (char)Integer.parseInt( matcher.group( 2 ) );
            switch( character )
            {
                // '$' and '\' are escaped because appendReplacement reads them as group references
                // and escapes.
                case '$':
                    str = "\\$";
                    break;
                case '\\':
                    str = "\\\\";
                    break;
                default:
                    str = new String( new char[]{character} );
            }
            matcher.appendReplacement( replacement, str );
        }
        // Copies the text after the last match, so trailing characters are kept.
        matcher.appendTail( replacement );
        return replacement.toString();
    }

    /**
     * Resolve/create a account for the given folder name.
     * 
     * @param userFolderName from persitence
     * @return the account or null
     */
    private GUID resolveAccountId( String userFolderName )
    {
        // The decoded name is looked up in each login source given by UserNameToLoginIDConversion.
        // For the configured guest name, guest is tried before system. The first active account
        // found wins.
        UserManager userManager = UserManager.getInstance();

        UserNameToLoginIDConversion conversion = new UserNameToLoginIDConversion( userFolderName );
        UserAccountType accountType = conversion.type();
        List<LoginSettings> settingsToCheck = conversion.settings();
        for( LoginSettings loginSettings : settingsToCheck )
        {
            UserAccount existingAccount = userManager.findActiveUserAccount( loginSettings.getLoginSource(), userFolderName );
            if( existingAccount != null )
            {
                return existingAccount.getID();
            }
        }

        // Without createNewUsers an unknown name gives null, and the caller deletes the folder.
        if( !createNewUsers )
        {
            return null;
        }

        // A new account gets the conversion's type, Guest or Standard, and all the login settings
        // that were checked.
        UserAccount account = userManager.createUserAccount( accountType, new MutableUserData() );
        List<LoginSettings> registeredLoginSettings = new ArrayList<>();
        registeredLoginSettings.addAll( settingsToCheck );
        userManager.updateLoginSettings( account.getID(), registeredLoginSettings, Collections.emptyList() );

        return account.getID();
    }

    /**
     * If any regular file is left under dir, a summary warning is issued and only directories are
     * deleted bottom-up, so folders emptied by migration go and those with leftovers stay.
     * Otherwise the whole tree is removed.
     */
    private void cleanUpUserFolder( Path dir ) throws IOException
    {
        boolean notAllFilesMigrated;
        try (Stream<Path> paths = Files.walk( dir ))
        {
            notAllFilesMigrated = paths.anyMatch( ( e ) -> Files.isRegularFile( e ) );
        }

        if( notAllFilesMigrated )
        {
            StepExecutionWarnings.get().warn( () -> SetupWizardPlugin.MSG.getMsg( "migrateUsernameToId.warn.someFilesNotMigratedSummary", dir ) );
            Files.walkFileTree( dir, new SimpleFileVisitor<Path>()
            {
                /**
                 * @param file the folder or file
                 * @param e the fail state of the visit
                 * @return {@link FileVisitResult#CONTINUE}
                 * @throws IOException in case of error
                 */
                private FileVisitResult deleteEntry( Path file, IOException e ) throws IOException
                {
                    //e is not used, the deletion is attempted in any case
                    try
                    {
                        // A non-empty directory throws DirectoryNotEmptyException, which is
                        // ignored so the walk continues with the parent.
                        Files.delete( file );
                    }
                    catch( DirectoryNotEmptyException eb )
                    {
                        //silent
                    }
                    catch( IOException ee )
                    {
                        SetupWizardPlugin.LOGGER.warn( ee );
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
                {
                    // Only directories are handled here, so regular files left over are never
                    // deleted by this visitor.
                    return deleteEntry( dir, exc );
                }
            } );
        }
        else
        {
            IOFunctions.deleteDir( dir );
        }
    }

    /**
     * Walks the whole folder tree. Each regular file goes to the first migrator that claims it,
     * and files without a migrator are counted as failed.
     */
    private void migrateUserFolder( Path folder, MutableUserData userData, GUID accountId, Map<Path, Integer> failedStatistic )
        throws IOException
    {
        SetupWizardPlugin.LOGGER.info( "[Migrate Username to ID] migrate user " + folder.getFileName() );

        try (Stream<Path> paths = Files.walk( folder ))
        {
            paths.forEach( f -> {
                // migrate single entries of the user folder
                if( Files.isRegularFile( f ) )
                {
                    for( PersistenceUserFolderMigrator migrator : ServerPluginManager.getInstance().get( PersistenceUserFolderMigrator.class ) )
                    {
                        if( migrator.isResponsibleFor( f ) )
                        {
                            try
                            {
                                migrator.migrate( f, accountId, userData );
                                SetupWizardPlugin.LOGGER.info( "[Migrate Username to ID] migrated entry " + f.toString() );
                                // Deleted only after migrate returns without an exception. A
                                // failed file stays, which makes cleanUpUserFolder keep its
                                // folder.
                                Files.delete( f );
                            }
                            catch( IOException e )
                            {
                                SetupWizardPlugin.LOGGER.error( "[Migrate Username to ID] could not migrate entry " + f.toString() );
                                SetupWizardPlugin.LOGGER.error( e );

                                recordFailedEntry( failedStatistic, f, folder );
                            }
                            // Only the first responsible migrator is tried, even when it fails.
                            return;
                        }
                    }

                    // not migrated
                    SetupWizardPlugin.LOGGER.error( "[Migrate Username to ID] could not find a migrator for " + f.toString() );

                    recordFailedEntry( failedStatistic, f, folder );
                }
            } );
        }
    }

    private void recordFailedEntry( Map<Path, Integer> failedStatistic, Path f, Path folder )
    {
        // For example, Users/anna/settings/x.json in folder Users/anna gives the key
        // settings/x.json.
        Path failedStatisticKey = folder.relativize( f );
        Integer failedCount = failedStatistic.get( failedStatisticKey );
        if( failedCount == null )
        {
            failedCount = Integer.valueOf( 0 );
        }
        failedCount++;
        failedStatistic.put( failedStatisticKey, failedCount );
    }

}
