package com.inet.setupwizard.basicsteps.webserver;

import com.inet.annotations.JsonData;

/**
 * Contains information needed by the UI for the configuration and interpretation (like validation) of a
 * {@link WebServerStepConfig}.
 *
 */
@JsonData
public class WebServerStepConfigAdditionalData {

  private boolean isProtocolSelectionEnabled;
  private boolean isOptionMicrosoftIISEnabled;

  /**
   * No caller here. A reflective creator can use it, leaving both flags false.
   */
  @SuppressWarnings("unused")
  private WebServerStepConfigAdditionalData() {}

  /**
   * @param isProtocolSelectionEnabled whether the protocol can be selected
   * @param isOptionMicrosoftIISEnabled whether the Microsoft IIS option is enabled
   */
  public WebServerStepConfigAdditionalData(boolean isProtocolSelectionEnabled, boolean isOptionMicrosoftIISEnabled) {
    this.isProtocolSelectionEnabled = isProtocolSelectionEnabled;
    this.isOptionMicrosoftIISEnabled = isOptionMicrosoftIISEnabled;
  }

  /**
   * @return the isProtocolSelectionEnabled
   */
  public boolean isProtocolSelectionEnabled() {
    return isProtocolSelectionEnabled;
  }

  /**
   * Sets whether the user can select the protocol.
   *
   * @param isProtocolSelectionEnabled the isProtocolSelectionEnabled to set
   */
  public void setProtocolSelectionEnabled(boolean isProtocolSelectionEnabled) {
    this.isProtocolSelectionEnabled = isProtocolSelectionEnabled;
  }

  /**
   * @return the isOptionMicrosoftIISEnabled
   */
  public boolean isOptionMicrosoftIISEnabled() {
    // This flag has no setter. The updater replaces the whole object to change it.
    return isOptionMicrosoftIISEnabled;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (isOptionMicrosoftIISEnabled ? 1231 : 1237);
    result = prime * result + (isProtocolSelectionEnabled ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    WebServerStepConfigAdditionalData other = (WebServerStepConfigAdditionalData) obj;
    if (isOptionMicrosoftIISEnabled != other.isOptionMicrosoftIISEnabled) {
      return false;
    }
    if (isProtocolSelectionEnabled != other.isProtocolSelectionEnabled) {
      return false;
    }
    return true;
  }
}
