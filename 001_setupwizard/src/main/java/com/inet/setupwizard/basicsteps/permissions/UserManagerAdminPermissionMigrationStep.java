package com.inet.setupwizard.basicsteps.permissions;

import com.inet.permissions.Permission;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.AutoMigrationStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Collections;
import java.util.Map;

/**
 * Since 26.10 managing the users needs a permission of its own. On an update from an older version every group that
 * administrates the server ({@link Permission#CONFIGURATION}) is granted {@link Permission#USERMANAGER}, so its members
 * can still manage the users.
 */
public class UserManagerAdminPermissionMigrationStep extends AutoMigrationStep
{

  /**
   * The key of the step.
   */
  public static final StepKey KEY = new StepKey( "UserManagerAdminPermissionMigration" );

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return SetupWizardPlugin.MSG.getMsg( "usermanageradminpermission.displayname" );
  }

  /**
   * Pending while a group that administrates the server lacks the user manager permission.
   */
  @Override
  public boolean hasPendingTasks()
  {
    return UserGroupManager.getInstance().getGroups().stream().anyMatch( group -> needsUserManagerPermission( group ) );
  }

  @Override
  public Version getMigrationVersion()
  {
    return new Version( "26.10" );
  }

  @Override
  public boolean willPerformIrreversibleMigration( EmptyStepConfig stepConfig )
  {
    return false;
  }

  @Override
  public void execute( EmptyStepConfig config, Map<String, String> metaData ) throws StepExecutionException
  {
    // wait for the user manager before the permissions are changed
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    UserGroupManager userGroupManager = UserGroupManager.getInstance();
    for( UserGroupInfo group : userGroupManager.getGroups() )
    {
      if( needsUserManagerPermission( group ) )
      {
        userGroupManager.updateGroupPermissions( group.getID(), Collections.singleton( Permission.USERMANAGER ), Collections.emptySet() );
        SetupLogger.LOGGER.info( "[UserManagerAdminPermission] Granted the user manager permission to the group " + group.getID() );
      }
    }
  }

  private static boolean needsUserManagerPermission( UserGroupInfo group )
  {
    return group.getPermissions().contains( Permission.CONFIGURATION ) && !group.getPermissions().contains( Permission.USERMANAGER );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return BasicStepPriorities.SYSTEMPERMISSIONS;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
  {
    return () -> SetupWizardPlugin.MSG.getMsg( "usermanageradminpermission.executionMessage" );
  }

}
