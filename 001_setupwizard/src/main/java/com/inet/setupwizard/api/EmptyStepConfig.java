package com.inet.setupwizard.api;

import com.inet.annotations.JsonData;

/**
 * A empty {@link StepConfiguration} which will always be equal
 */
@JsonData
public class EmptyStepConfig extends StepConfiguration
{

  /**
   * All instances hash alike, so hash-based change checks never see a change.
   */
  @Override
  public int hashCode()
  {
    return 123456;
  }
}
