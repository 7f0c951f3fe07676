// Stand-in for the host server's API: the user accounts with their login settings, user data and binary data, kept
// in memory. It starts with no account.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user accounts of the server.
 */
public class UserManager
{
    private static final UserManager INSTANCE = new UserManager();

    private static final Logger LOGGER = LogManager.getLogger( "UsersAndGroups" );

    private final Map<GUID, UserAccount> accounts = new LinkedHashMap<>();

    private UserManager()
    {
    }

    /**
     * @return the user manager
     */
    public static UserManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param loginSource the name of the login source
     * @param loginID the login name at that source
     * @return the account that logs in with this name at this source, or null if there is none
     */
    public synchronized UserAccount findActiveUserAccount( String loginSource, String loginID )
    {
        for( UserAccount account : accounts.values() )
        {
            for( LoginSettings settings : account.loginSettings )
            {
                if( settings.getLoginSource().equals( loginSource ) && settings.getLoginID().equals( loginID ) )
                {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Creates an account without login settings.
     *
     * @param type the kind of the account
     * @param userData the first values of its user fields
     * @return the new account
     */
    public synchronized UserAccount createUserAccount( UserAccountType type, MutableUserData userData )
    {
        UserAccount account = new UserAccount( type );
        account.values.putAll( userData.values );
        accounts.put( account.getID(), account );
        LOGGER.info( type + " account " + account.getID() + " created" );
        return account;
    }

    /**
     * Adds and removes ways to log in to an account.
     *
     * @param id the id of the account
     * @param settingsToAdd the login settings that log in to the account from now on
     * @param settingsToRemove the login settings that no longer do
     * @throws IllegalArgumentException if there is no account with this id
     */
    public synchronized void updateLoginSettings( GUID id, Collection<LoginSettings> settingsToAdd,
                                                  Collection<LoginSettings> settingsToRemove )
    {
        UserAccount account = account( id );
        account.loginSettings.removeIf( settings -> settingsToRemove.stream().anyMatch( remove -> remove.toString().equals( settings.toString() ) ) );
        account.loginSettings.addAll( settingsToAdd );
        LOGGER.info( "Account " + id + " logs in with " + account.loginSettings );
    }

    /**
     * Stores values of user fields for an account; fields not in the data keep their values.
     *
     * @param id the id of the account
     * @param userData the values
     * @throws IllegalArgumentException if there is no account with this id
     */
    public synchronized void updateUserData( GUID id, MutableUserData userData )
    {
        UserAccount account = account( id );
        account.values.putAll( userData.values );
        LOGGER.info( "Account " + id + " holds the user data " + account.values );
    }

    /**
     * Stores binary data for an account, replacing the data of the same key.
     *
     * @param id the id of the account
     * @param key the key of the data
     * @param data the data; it is read to its end and not closed
     * @param size the number of bytes, or -1 if not known
     * @throws IOException if the data can't be read
     * @throws IllegalArgumentException if there is no account with this id
     */
    public void storeBinaryData( GUID id, BinaryDataKey key, InputStream data, long size ) throws IOException
    {
        byte[] bytes = data.readAllBytes();
        synchronized( this )
        {
            account( id ).binaryData.put( key, bytes );
        }
        LOGGER.info( "Account " + id + " holds the binary data " + key + " (" + bytes.length + " bytes)" );
    }

    private UserAccount account( GUID id )
    {
        UserAccount account = accounts.get( id );
        if( account == null )
        {
            throw new IllegalArgumentException( "No account with the id " + id );
        }
        return account;
    }
}
