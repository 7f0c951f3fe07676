/*
 * Setup step that grants the permissions given at construction to the all-users group. It reports
 * pending work only when no migrated version of its plugin is recorded, so it runs on a first
 * setup. On execution it first calls the user-manager wait helper and only then passes the
 * permission set to the group manager, with an empty set as the third argument. It takes no
 * configuration, and its display name and execution message come from the plugin message bundle.
 */
package com.inet.setupwizard.basicsteps.permissions.init;

import com.inet.permissions.Permission;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Adds the default permissions to the group of all users
 *
 */
public class SystemPermissionInitStep extends AutoSetupStep
{

  /**
   * The key of the step.
   */
  public static final StepKey KEY = new StepKey( "SystemPermissionInitialization" );

  @Nonnull
  private final List<Permission> defaultPermissions;

  /**
   * @param defaultPermissionsForAllUsers the default permissions that all users will get
   */
  public SystemPermissionInitStep(@Nonnull Permission... defaultPermissionsForAllUsers)
  {
    // Arrays.asList wraps the varargs array in a fixed-size list backed by that array. With no
    // arguments the list is empty, and the step then passes an empty permission set.
    defaultPermissions = Arrays.asList( defaultPermissionsForAllUsers );
  }

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return SetupWizardPlugin.MSG.getMsg( "systempermissionsinit.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Pending only on a first setup, where this plugin has no migrated version.
    return getLastMigratedVersionOfThisPlugin() == null;
  }

  @Override
  public void execute( EmptyStepConfig config, Map<String, String> metaData ) throws StepExecutionException
  {
    // wait for the user manager before the permissions are changed
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    // The order matters: permissions are written only after the wait call returns, so the group
    // manager is not touched before the user manager is ready.
    addDefaultPermissions();
  }

  private void addDefaultPermissions()
  {
    UserGroupManager userGroupManager = UserGroupManager.getInstance();
    UserGroupInfo allUsersGroup = userGroupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
    // Copying into a HashSet drops permissions that were passed more than once to the constructor.
    Set<Permission> allUserPermissions = new HashSet<>( defaultPermissions );
    // The group is found through the all-users constant and addressed by its ID.
    userGroupManager.updateGroupPermissions( allUsersGroup.getID(), allUserPermissions, Collections.emptySet() );
    SetupLogger.LOGGER.info( "[SystemPermisionInit] Added default permissions for all users" );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return BasicStepPriorities.SYSTEMPERMISSIONS_INIT;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
  {
    return () -> SetupWizardPlugin.MSG.getMsg( "systempermissionsinit.executionMessage" );
  }

}
