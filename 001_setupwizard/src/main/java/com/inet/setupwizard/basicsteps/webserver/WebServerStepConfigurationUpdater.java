package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.servlet.PortChecker;

/**
 * Updates the {@link WebServerStepConfig} with the current listener port and the stored {@link ProxySetupMetaData}.
 *
 */
public class WebServerStepConfigurationUpdater {

  private final WebServerStepInitialConfigurationCreator initialConfigCreator;
  private final ProxySetupMetaDataReader proxyMetaDataReader;
  private final PortChecker portChecker;

  /**
   * @param initialStepConfigurationCreator The creator that produces the non updated step config. Not null.
   * @param proxyStepMetaDataIO The {@link ProxySetupMetaData} reader. To ensure that e.g. the correct context is used.
   *          Not null.
   * @param portChecker Detects if a port is used/bound or not. Not null.
   */
  public WebServerStepConfigurationUpdater(WebServerStepInitialConfigurationCreator initialStepConfigurationCreator,
                                           ProxySetupMetaDataReader proxyStepMetaDataIO,
                                           PortChecker portChecker) {
    if (initialStepConfigurationCreator == null) {
      throw new IllegalArgumentException("initialStepConfigurationCreator must not be null");
    }
    if (proxyStepMetaDataIO == null) {
      throw new IllegalArgumentException("proxyStepMetaDataIO must not be null");
    }
    if (portChecker == null) {
      throw new IllegalArgumentException("portChecker must not be null");
    }
    this.initialConfigCreator = initialStepConfigurationCreator;
    this.proxyMetaDataReader = proxyStepMetaDataIO;
    this.portChecker = portChecker;
  }

  /**
   * @param stepConfiguration The current step config. Maybe null, then an initial step config is created.
   * @param changedStep the step that has been changed previously, so that it has been requested to update the
   *          stepConfig.
   * @return The updated WebServerStepConfig.
   */
  public WebServerStepConfig updateConfiguration(WebServerStepConfig stepConfiguration,
                                                 StepKey changedStep) {
    if (stepConfiguration == null) {
      // A null config is replaced, so callers always get a non-null result.
      stepConfiguration = initialConfigCreator.createInitialStepConfig();
    }

    /*
     * Only update the port and proxy settings if no other step triggered the update.
     */
    if (changedStep == null) {
      String port = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LISTENER_PORT.getKey());

      // A missing or non-numeric listener port falls back to 80 if the server already uses it or
      // it is free, and otherwise to the application's default port.
      if (!isInteger(port)) {
        if (portChecker.isSameAsPortThatServerIsListeningOn(80) || portChecker.isAvailable(80)) {
          port = String.valueOf(80);
        } else {
          ApplicationDescription description = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                   ApplicationDescription.class);
          port = String.valueOf(description.getDefaultPort());
        }
      }
      // This overwrites any port entered earlier in the step.
      stepConfiguration.setPort(port);

      applyProxyMetaData(stepConfiguration);
    }

    return stepConfiguration;
  }

  private void applyProxyMetaData(WebServerStepConfig config) {
    ProxySetupMetaData proxyMetaData = proxyMetaDataReader.read();
    // Without metadata, option, protocol and context stay as created.
    if (proxyMetaData == null) {
      return;
    }

    String type = proxyMetaData.getProxyType();
    WebServerStepConfigAdditionalData additionalData = config.additionalData();
    // True only when the metadata says iis and the config still has IIS disabled. For example,
    // (false, false) with https metadata becomes (true, true). Both initial configs carry
    // additional data.
    boolean optionIIsEnabled = WebServerStepConfig.MICROSOFT_IIS.equals(type)
                               && !additionalData.isOptionMicrosoftIISEnabled();
    if (optionIIsEnabled) {
      boolean isProtocolInMetaDataHttps = WebServerStepConfig.PROTOCOL_HTTPS.equals(proxyMetaData.getProtocol());
      config.setAdditionalData(new WebServerStepConfigAdditionalData(additionalData.isProtocolSelectionEnabled()
                                                                     || isProtocolInMetaDataHttps,
                                                                     additionalData.isOptionMicrosoftIISEnabled()
                                                                         || optionIIsEnabled));
    }

    // The metadata values replace option, protocol and context even when they are empty.
    config.setOption(proxyMetaData.getProxyType());
    config.setProtocol(proxyMetaData.getProtocol());
    config.setContext(proxyMetaData.getContext());
  }

  /**
   * Integer.parseInt(null) throws NumberFormatException, so null counts as not an integer.
   */
  private boolean isInteger(String value) {
    try {
      Integer.parseInt(value);
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

}
