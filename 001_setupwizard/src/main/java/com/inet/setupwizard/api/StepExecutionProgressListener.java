package com.inet.setupwizard.api;

/**
 * The StepExecutionProgressListener can be used to observe and inform about the currenct running step.
 */
public interface StepExecutionProgressListener
{

  /**
   * Indicator which can be send if the {@link StepExecutionProgressInfo#progressAsPercentage()} to signal there was
   * no
   * change ({@link StepExecutionProgressInfo#progressMessage()} changed only) since the last message.
   */
  public static final int PROGRESS_NO_CHANGE = 103;

  /**
   * @param newProgressInfo the updated progress information
   */
  void progressInfoUpdated( StepExecutionProgressInfo newProgressInfo );
}
