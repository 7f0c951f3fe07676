package com.inet.setupwizard.api;

import com.inet.annotations.JsonData;

/**
 * A step configuration are the default JSON-(de-)serializable data of a {@link SetupStep} and must be extended by this
 * class.<br>
 * <br>
 * A {@link SetupStep} can have only one {@link StepConfiguration}. It also must provide {@link #hashCode()}.
 *
 */
@JsonData
public abstract class StepConfiguration
{

  /**
   * Abstract so every configuration computes its hash from its content; SetupStepProcessor
   * compares hashes to detect changed configs.
   */
  @Override
  public abstract int hashCode();
}
