/*
 * JSON-mapped state of the app data check step. It holds two detected flags: the data path is not
 * writable, and the data folder lies on a different root than the working directory. It also holds
 * the user's answers (accept the different drive, or supply a new path) and two values the step
 * fills in: whether a restart may be offered, and the current data folder path. The step builds it
 * through the public two-flag constructor when no stored config exists. The private no-argument
 * constructor serves the JSON mapper, and equals and hashCode cover all six fields.
 */
package com.inet.setupwizard.basicsteps.persistence.appdatawritable;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

/**
 * Configuration of the step that checks the app data folder
 */
@JsonData
public class AppDataStepConfig extends StepConfiguration
{
  /**
   * True when the configured app data path failed the writability test at the time the config was
   * created.
   */
  private boolean appDataNotWritable;

  /**
   * True when the persistence folder and the working directory have different filesystem roots.
   */
  private boolean notSameDrive;

  /**
   * When true, the step raises no drive errors and offers no restart for the drive issue.
   */
  private boolean acceptNotSameDrive;

  /**
   * A null or empty value means the user has not entered a new path.
   */
  private String newAppDataPath;

  /**
   * Set by the step's problem check rather than by any constructor, so it starts as false.
   */
  private boolean canRestartNow;
  
  private String currentAppDataPath;

  public AppDataStepConfig(boolean appDataNotWritable, boolean notSameDrive)
  {
    this.appDataNotWritable = appDataNotWritable;
    this.notSameDrive = notSameDrive;
  }

  AppDataStepConfig(boolean appDataNotWritable, boolean notSameDrive, boolean acceptNotSameDrive, String newAppDataPath)
  {
    this.appDataNotWritable = appDataNotWritable;
    this.notSameDrive = notSameDrive;
    this.acceptNotSameDrive = acceptNotSameDrive;
    this.newAppDataPath = newAppDataPath;
  }

  /**
   * @return the canRestartNow
   */
  public boolean isCanRestartNow()
  {
    return canRestartNow;
  }

  /**
   * Empty constructor for the JSON mapper
   */
  @SuppressWarnings("unused")
  private AppDataStepConfig()
  {
  }

  /**
   * @return the appDataNotWritable
   */
  public boolean isAppDataNotWritable()
  {
    return appDataNotWritable;
  }

  /**
   * @return the notSameDrive
   */
  public boolean isNotSameDrive()
  {
    return notSameDrive;
  }

  /**
   * @return the acceptNotSameDrive
   */
  public boolean isAcceptNotSameDrive()
  {
    return acceptNotSameDrive;
  }

  /**
   * @return the new app data path
   */
  public String getNewAppDataPath()
  {
    return newAppDataPath;
  }

  /**
   * @param canRestartNow the canRestartNow to set
   */
  public void setCanRestartNow( boolean canRestartNow )
  {
    this.canRestartNow = canRestartNow;
  }

  /**
   * 
   *{@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so each flag
    // contributes consistently with the boxed type.
    result = prime * result + ( acceptNotSameDrive ? 1231 : 1237 );
    result = prime * result + ( appDataNotWritable ? 1231 : 1237 );
    result = prime * result + ( canRestartNow ? 1231 : 1237 );
    result = prime * result + ( ( currentAppDataPath == null ) ? 0 : currentAppDataPath.hashCode() );
    result = prime * result + ( ( newAppDataPath == null ) ? 0 : newAppDataPath.hashCode() );
    result = prime * result + ( notSameDrive ? 1231 : 1237 );
    return result;
  }

  /**
   * 
   *{@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // an instance of this class.
    if( getClass() != obj.getClass() )
      return false;
    AppDataStepConfig other = (AppDataStepConfig)obj;
    if( acceptNotSameDrive != other.acceptNotSameDrive )
      return false;
    if( appDataNotWritable != other.appDataNotWritable )
      return false;
    if( canRestartNow != other.canRestartNow )
      return false;
    // Null-safe comparison: two null paths are equal, while null against a non-null path is not.
    if( currentAppDataPath == null )
    {
      if( other.currentAppDataPath != null )
        return false;
    }
    else if( !currentAppDataPath.equals( other.currentAppDataPath ) )
      return false;
    if( newAppDataPath == null )
    {
      if( other.newAppDataPath != null )
        return false;
    }
    else if( !newAppDataPath.equals( other.newAppDataPath ) )
      return false;
    if( notSameDrive != other.notSameDrive )
      return false;
    return true;
  }

  /**
   * @return the current app data path
   */
  public String getCurrentAppDataPath()
  {
    return currentAppDataPath;
  }

  /**
   * @param currentAppDataPath the current app data path to set
   */
  public void setCurrentAppDataPath( String currentAppDataPath )
  {
    this.currentAppDataPath = currentAppDataPath;
  }
}
