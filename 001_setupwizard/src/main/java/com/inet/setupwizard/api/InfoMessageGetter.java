package com.inet.setupwizard.api;

/**
 * An object to provide i18n info/status messages depending on the {@link StepConfiguration}
 *
 */
public interface InfoMessageGetter
{

  /**
   * @return the message
   */
  String getMsg();

}
