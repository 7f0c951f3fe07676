package com.inet.setupwizard.api;

/**
 * This object contains all information about the current progress of a {@link SetupStep}.
 */
public class StepExecutionProgressInfo
{

  private int progressAsPercentage;

  private ProgressMessageProvider messageProvider;

  /**
   * @param progressAsPercentage how much is solved of the progess in percent:
   *          <ul>
   *          <li>a value is limited to the range 0 to 100</li>
   *          <li>{@link StepExecutionProgressListener#PROGRESS_NO_CHANGE} is kept as is.</li>
   *          </ul>
   * @param msgProvider provides details of the current progress - must not be null
   */
  public StepExecutionProgressInfo( int progressAsPercentage, ProgressMessageProvider msgProvider )
  {
    // Clamped values: -5 becomes 0, 150 becomes 100, 101 and 102 become 100. Only exactly 103
    // passes through unchanged.
    if( progressAsPercentage != StepExecutionProgressListener.PROGRESS_NO_CHANGE )
    {
      progressAsPercentage = Math.max( progressAsPercentage, 0 );
      progressAsPercentage = Math.min( progressAsPercentage, 100 );
    }
    if( msgProvider == null )
    {
      throw new IllegalArgumentException( "msgProvider must not be null" );
    }
    this.progressAsPercentage = progressAsPercentage;
    this.messageProvider = msgProvider;
  }

  /**
   * @return percentage
   */
  public int progressAsPercentage()
  {
    return progressAsPercentage;
  }

  /**
   * @return current localized progress message
   */
  public String progressMessage()
  {
    // The provider is asked again on every call, so the text can change without a new info object.
    return messageProvider.progressMessage();
  }

  /**
   * @param progressAsPercentage the new progress in percent
   */
  public void setProgressAsPercentage( int progressAsPercentage )
  {
    // No clamping here, unlike the constructor.
    this.progressAsPercentage = progressAsPercentage;
  }

  public interface ProgressMessageProvider
  {

    /**
     * @return a text depending on the internal state of the progress
     */
    String progressMessage();
  }
}
