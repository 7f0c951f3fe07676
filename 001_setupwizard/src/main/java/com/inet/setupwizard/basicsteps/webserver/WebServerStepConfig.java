package com.inet.setupwizard.basicsteps.webserver;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.setupwizard.api.StepConfiguration;

/**
 * This class represents the step-configuration for a {@link WebServerStep}.
 *
 */
@JsonData
public class WebServerStepConfig extends StepConfiguration {

  /** String to indicate the standalone option. */
  public static final String STANDALONE = "standalone";

  /** String to indicate the option to use Microsoft IIS. */
  public static final String MICROSOFT_IIS = "iis";

  /** The HTTP protocol */
  public static final String PROTOCOL_HTTP = "http";

  /** The HTTPS protocol */
  public static final String PROTOCOL_HTTPS = "https";

  /**
   * The empty default matches neither option constant, so the checker reports the option as
   * invalid until one is set.
   */
  private String option = "";

  private String context = "";
  private String protocol = "";
  /**
   * Kept as text, with no default, so it is null until set. The checker validates it before
   * parsing it as a number.
   */
  private String port;
  private WebServerStepConfigAdditionalData additionalData;
  private String serverUrl;
  private String serverHostName;

  /**
   * Creates an empty step config.
   */
  public WebServerStepConfig() {
    // Both option and protocol are empty, but serverUrl is still read from the current
    // configuration.
    this("", ""); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * The step config is initialised with the server host name and the specified option, context and protocol that will
   * be used.
   *
   * @param option the selected option
   * @param context the virtual directory name for the MS IIS option, or empty for others
   * @param protocol the protocol (https/http)
   * @param port the port
   * @param serverHostName the host name that is used to configure MS IIS
   */
  public WebServerStepConfig(String option, String context, String protocol, int port, String serverHostName) {
    // Delegating reads serverUrl from the configuration; context, host name and port are set
    // afterwards.
    this(option, protocol);
    this.context = context;
    this.serverHostName = serverHostName;
    // The port is converted to text. For example, 0 becomes "0".
    this.port = String.valueOf(port);
  }

  /**
   * @param option the selected option
   * @param protocol the protocol
   */
  public WebServerStepConfig(String option, String protocol) {
    this.option = option;
    this.protocol = protocol;
    // This is a snapshot taken at construction. Later configuration changes are not reflected, and
    // the value takes part in equals and hashCode.
    serverUrl = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.SERVER_URL.getKey());
  }

  /**
   * @return either 'standalone' or 'iis'
   */
  public String option() {
    return option;
  }

  /**
   * @param option either 'standalone' or 'iis'
   */
  public void setOption(String option) {
    this.option = option;
  }

  /**
   * @return the name of the virtual directory on MS IIS
   */
  public String context() {
    return context;
  }

  /**
   * @param context the name of the virtual directory on MS IIS
   */
  public void setContext(String context) {
    this.context = context;
  }

  /**
   * @return either 'http' or 'https'
   */
  public String protocol() {
    return protocol;
  }

  /**
   * @param protocol either 'http' or 'https'
   */
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  /**
   * @return The port that the server should use.
   */
  public String port() {
    return port;
  }

  /**
   * Set port number where the server should run.
   *
   * @param port the port number
   */
  public void setPort(String port) {
    this.port = port;
  }

  /**
   * @return the additional data
   */
  public WebServerStepConfigAdditionalData additionalData() {
    return additionalData;
  }

  /**
   * @param additionalData the additional data to set
   */
  public void setAdditionalData(WebServerStepConfigAdditionalData additionalData) {
    this.additionalData = additionalData;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Covers the same seven fields as equals. Both must be kept in step when a field is added.
    // Null fields contribute 0.
    result = prime * result + ((additionalData == null) ? 0 : additionalData.hashCode());
    result = prime * result + ((context == null) ? 0 : context.hashCode());
    result = prime * result + ((option == null) ? 0 : option.hashCode());
    result = prime * result + ((port == null) ? 0 : port.hashCode());
    result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
    result = prime * result + ((serverHostName == null) ? 0 : serverHostName.hashCode());
    result = prime * result + ((serverUrl == null) ? 0 : serverUrl.hashCode());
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

    // Comparing classes means an instance of a subclass is never equal to an instance of this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    WebServerStepConfig other = (WebServerStepConfig) obj;
    if (additionalData == null) {
      if (other.additionalData != null) {
        return false;
      }
    } else if (!additionalData.equals(other.additionalData)) {
      return false;
    }
    if (context == null) {
      if (other.context != null) {
        return false;
      }
    } else if (!context.equals(other.context)) {
      return false;
    }
    if (option == null) {
      if (other.option != null) {
        return false;
      }
    } else if (!option.equals(other.option)) {
      return false;
    }
    if (port == null) {
      if (other.port != null) {
        return false;
      }
    } else if (!port.equals(other.port)) {
      return false;
    }
    if (protocol == null) {
      if (other.protocol != null) {
        return false;
      }
    } else if (!protocol.equals(other.protocol)) {
      return false;
    }
    if (serverHostName == null) {
      if (other.serverHostName != null) {
        return false;
      }
    } else if (!serverHostName.equals(other.serverHostName)) {
      return false;
    }
    if (serverUrl == null) {
      if (other.serverUrl != null) {
        return false;
      }
    } else if (!serverUrl.equals(other.serverUrl)) {
      return false;
    }
    return true;
  }

  /**
   * @return the base url of the current server installation
   */
  public String getServerUrl() {
    return serverUrl;
  }

  /**
   * @param serverUrl the base url of the current server installation
   */
  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  /**
   * @return The host name that should be used to configure MS IIS.
   */
  public String getServerHostName() {
    return serverHostName;
  }

  /**
   * @param serverHostName The host name that should be used to configure MS IIS.
   */
  public void setServerHostName(String serverHostName) {
    this.serverHostName = serverHostName;
  }
}
