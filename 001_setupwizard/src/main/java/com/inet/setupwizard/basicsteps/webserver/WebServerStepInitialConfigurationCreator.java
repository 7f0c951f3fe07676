package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.ConfigurationManager;
import com.inet.lib.util.NetworkFunctions;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.net.URL;

/**
 * Offers functionality to create a initial WebServerStepConfig.
 *
 */
public class WebServerStepInitialConfigurationCreator {

  private final ProxyConnectionRecognizer proxyConnectionRecognizer;
  private final String defaultContext;

  /**
   * @param proxyConnectionRecognizer Recognizes things around possible connection types and checks if a connection is
   *          possible. Used to generate the default protocol that will be used by the step. Not null.
   * @param defaultContext The context that gets shown in the UI by default. Maybe empty but not null.
   */
  public WebServerStepInitialConfigurationCreator(ProxyConnectionRecognizer proxyConnectionRecognizer,
                                                  String defaultContext) {
    if (proxyConnectionRecognizer == null) {
      throw new IllegalArgumentException("proxy connection recognizer must not be null");
    }
    if (defaultContext == null) {
      throw new IllegalArgumentException("default context must not be null");
    }

    this.proxyConnectionRecognizer = proxyConnectionRecognizer;
    this.defaultContext = defaultContext;

  }

  /**
   * Creates an default valid configuration for the webserver step that should be used when starting the wizard.
   *
   * @return The created {@link WebServerStepConfig}. Not null.
   */
  public WebServerStepConfig createInitialStepConfig() {
    // A configuration that is not writable gets the standalone fallback without probing.
    if (!ConfigurationManager.isWriteable(1)) {
      return createFallbackStepConfig();
    }

    boolean isWebbaseNotAvailableOnPort80;
    try {
      // A missing or malformed "UrlString" makes new URL throw MalformedURLException, an
      // IOException that is rethrown unchecked.
      URL url = new URL(ServerPluginManager.getInstance().getStartProperties().getProperty("UrlString"));
      isWebbaseNotAvailableOnPort80 = (url.getPort() < 0 ? url.getDefaultPort() : url.getPort()) != 80
                                      && proxyConnectionRecognizer.isMicrosoftIISListeningOnHttpPort();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }

    if (!isWebbaseNotAvailableOnPort80) {
      return createFallbackStepConfig();
    }

    boolean isPlainTextConnectionPossible = proxyConnectionRecognizer.isPlainTextConnectionPossible();
    boolean isSecureConnectionPossible = proxyConnectionRecognizer.isSecureConnectionPossible();
    // The protocol can be chosen only when both connections are possible. https is preferred
    // whenever it works.
    boolean isProtocolSelectionEnabled = isPlainTextConnectionPossible && isSecureConnectionPossible;
    String protocol = isSecureConnectionPossible ? WebServerStepConfig.PROTOCOL_HTTPS : WebServerStepConfig.PROTOCOL_HTTP;

    String option = WebServerStepConfig.MICROSOFT_IIS;
    String serverHostName = NetworkFunctions.getCanonicalLocalHostName();

    // The port is 0 here. The updater sets it from the configuration when no other step triggered
    // the update.
    WebServerStepConfig result = new WebServerStepConfig(option, defaultContext, protocol, 0, serverHostName);
    result.setAdditionalData(new WebServerStepConfigAdditionalData(isProtocolSelectionEnabled,
                                                                   isWebbaseNotAvailableOnPort80));
    return result;
  }

  private WebServerStepConfig createFallbackStepConfig() {
    WebServerStepConfig stepConfig = new WebServerStepConfig(WebServerStepConfig.STANDALONE,
                                                             WebServerStepConfig.PROTOCOL_HTTP);
    // No port is set, so port() stays null until the updater sets it.
    stepConfig.setAdditionalData(new WebServerStepConfigAdditionalData(false, false));
    stepConfig.setServerHostName(NetworkFunctions.getCanonicalLocalHostName());
    return stepConfig;
  }
}
