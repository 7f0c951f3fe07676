package com.inet.setupwizard.servicemethods;

import com.inet.webserver.webconfig.WebConfig;
import com.inet.webserver.webconfig.WebConfigFileManager;

import java.io.IOException;

/**
 * Class to handle the UUID from the Webconfig file
 *
 */
public class WebConfigUuidSource {


  /**
   * Cached after the first successful read and never reloaded for the lifetime of this instance.
   */
  private WebConfig webConfig;


  /**
   * Retrieve the UUID
   *
   * @return the UUID as string
   */
  public String getUUID() {
    try {
      loadWebConfig();
    } catch( IOException ex ) {
      // Wrapped as unchecked because getUUID declares no checked exception.
      throw new IllegalStateException( "Cannot access the webconfig file!", ex );
    }
    return webConfig.UUID().toString();
  }

  private void loadWebConfig() throws IOException {
    if( webConfig == null ) {
      webConfig = new WebConfigFileManager().read();
    }
  }

  /**
   * Retrieve the path of the web config
   * @return path as string
   * @throws IOException if the web config cannot be loaded
   */
  public String getWebConfigPath() throws IOException {
    // Resolved on every call and independent of the cached config, so the file is not read here.
    return WebConfigFileManager.getWebConfigFile().getAbsolutePath();
  }
}
