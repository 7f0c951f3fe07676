package com.inet.setupwizard.api;

import java.util.List;

/**
 * This listener can register to retrieve informations from the current setup execution
 *
 */
public interface SetupStepsExecutionListener
{

  /**
   * Triggered when the setup is completely finished.
   *
   * @param serverWillRestart whether the server will be restarted
   */
  public default void setupCompleted( boolean serverWillRestart )
  {
  }

  /**
   * Triggered on setup execution started.
   *
   * @param stepsToExecute list of all steps to be executed for the started setup execution
   */
  default void executionStarted( List<StepKey> stepsToExecute )
  {
  }

  /**
   * Triggered when execution progress was updated.
   *
   * @param info progress information
   */
  default void executionProgressUpdated( ProgressInfo info )
  {
  }

  /**
   * Triggered when execution failed.
   *
   * @param failingStepMessage message of the step which failed
   * @param exception exception occurred
   * @param executedStepKeys list of all {@link StepKey}s which have been executed
   */
  default void executionFailed( String failingStepMessage, Throwable exception, List<StepKey> executedStepKeys )
  {
  }

  /**
   * Triggered when the first execution phase has been finished.
   *
   * @param serverWillRestart whether the server will be restarted
   * @param executedStepKeys list of all {@link StepKey}s which have been executed
   * @throws Exception if the listener fails
   */
  default void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedStepKeys ) throws Exception
  {
  }

  /**
   * Object for holding progress information
   *
   */
  public static class ProgressInfo
  {

    private int percentage;

    private InfoMessageGetter message;

    /**
     * @param progressPercentage the progress in percent
     * @param executionMessage the message describing the progress
     */
    public ProgressInfo( int progressPercentage, InfoMessageGetter executionMessage )
    {
      this.percentage = progressPercentage;
      this.message = executionMessage;
    }

    /**
     * @return Progress progressPercentage
     */
    public int getProgressPercentage()
    {
      return percentage;
    }

    /**
     * @return the message which describes the progress
     */
    public InfoMessageGetter getExecutionMessage()
    {
      return message;
    }

    @Override
    public String toString()
    {
      // Requires a non-null message; getMsg() is called on it.
      return getClass().getName() + ": " + getExecutionMessage().getMsg() + " (" + percentage + "%)";
    }
  }
}
