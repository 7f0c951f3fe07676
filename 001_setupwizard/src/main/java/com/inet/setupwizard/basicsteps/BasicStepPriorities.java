package com.inet.setupwizard.basicsteps;

import com.inet.setupwizard.api.SetupStepPriority;

/**
 * Static priority definitions of the basic steps. Note that the actual priority is dependent from the client, because
 * the steps could return other priorities depending on the environment. (see {@link SetupStep#getPriority()}.)
 */
public class BasicStepPriorities
{

    /**
     * 
     * @see PersistenceWritableStep
     */
    public static final SetupStepPriority PERSISTENCE_WRITABLE = new SetupStepPriority( 3 );

    /**
     * 
     * @see LicenseStep
     */
    public static final SetupStepPriority LICENSE = new SetupStepPriority( 30 );

    /**
     * 
     * @see SystemPermissionsInitStep
     */
    public static final SetupStepPriority SYSTEMPERMISSIONS_INIT = new SetupStepPriority( 60 );

    /**
     * 
     * @see WebserverStep
     */
    public static final SetupStepPriority WEBSERVER = new SetupStepPriority( 160 );

    /**
     * 
     * @see PamStep
     */
    public static final SetupStepPriority PAM = new SetupStepPriority( 250 );

    /**
     * 
     * @see MigratePersistenceUserNameToIdStep
     */
    public static final SetupStepPriority MIGRATE_USERES_NAME_TO_ID = new SetupStepPriority( 2000 );

    /**
     * 
     * @see SystemPermissionsStep
     */
    public static final SetupStepPriority SYSTEMPERMISSIONS = new SetupStepPriority( 2500 );

    /**
     * 
     * @see DriveRepoMigrationStep
     */
    public static final SetupStepPriority DRIVE_REPO_MIGRATION = new SetupStepPriority( 4500 );

    /**
     * 
     * @see DriveHomeFolderOptimizationStep
     */
    public static final SetupStepPriority DRIVE_HOME_OPTIMIZATION = new SetupStepPriority( 4510 );

    /**
     * 
     * @see UpdateWebServer
     */
    public static final SetupStepPriority UPDATE_WEBSERVER = new SetupStepPriority( 8200 );

}
