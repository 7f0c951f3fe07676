package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.NetworkFunctions;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.SSLSelfSignedCertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Executes the configuration for standalone.
 */
public class StandaloneExecutionTask {

  public static final int DEFAULT_HTTPS_PORT = 443;
  private PortChecker portChecker;

  /**
   * Creates the task.
   * 
   * @param portChecker To determine if ports are available. Must not be null.
   */
  public StandaloneExecutionTask(PortChecker portChecker) {
    if (portChecker == null) {
      throw new IllegalArgumentException("port checker must not be null");
    }
    this.portChecker = portChecker;
  }

  /**
   * Executes the standalone configuration stuff.
   * 
   * @param port the port where the server should run
   * @param sslCertificatePath the path to where the SSL certificate must be created
   * @param privateKeyPath the path to where the private key must be created
   * @throws StepExecutionException On errors.
   */
  public void execute(int port, Path sslCertificatePath, Path privateKeyPath) throws StepExecutionException {
    // The listener port is written first and unconditionally. SSL is only attempted for port 80,
    // so any other port leaves the connection type as it is.
    setListenerPort(port);
    if (port == 80) {
      // A false result (HTTPS port taken or certificate failure) is only logged, and the plain
      // port stays configured.
      enableSsl(sslCertificatePath, privateKeyPath);
    }
  }

  /**
   * Determins if the server will be restarted.
   * 
   * @param port The port
   * @return true if the server will be restarted.
   */
  public boolean willRestartServer(int port) {
    // Any port other than the one the server currently listens on means a restart.
    if (!portChecker.isSameAsPortThatServerIsListeningOn(port)) {
      return true;
    }

    // On port 80 with 443 free, execute will try to enable SSL on 443, which also counts as a
    // restart.
    if (port == 80 && portChecker.isAvailable(DEFAULT_HTTPS_PORT)) {
      return true;
    }
    return false;
  }

  private boolean enableSsl(Path certificatePath, Path privateKeyPath) {

    // A taken HTTPS port is not an error here. SSL is skipped and only the listener port change
    // remains.
    if (!portChecker.isAvailable(DEFAULT_HTTPS_PORT)) {
      SetupLogger.LOGGER.info("[Proxy] HTTPS port is used by someone else");
      return false;
    }

    SetupLogger.LOGGER.info("[Proxy] Enable SSL and generate a default certificate");

    // The configuration keys are written only after both files are saved, so a generation or write
    // failure leaves the SSL settings unchanged.
    if (generateSelfSignedCertificate(certificatePath, privateKeyPath)) {
      Configuration config = ConfigurationManager.getInstance().getCurrent();
      config.put(ConfigKey.LISTENER_CONNECTION_TYPE.getKey(), "plain_and_secure"); //$NON-NLS-1$
      // Stored as absolute paths, so the values no longer depend on the working directory.
      config.put(ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey(), privateKeyPath.toAbsolutePath().toString());
      config.put(ConfigKey.LISTENER_SSL_CERTIFICATE.getKey(), certificatePath.toAbsolutePath().toString());
      config.put(ConfigKey.LISTENER_SSL_PORT.getKey(), String.valueOf(DEFAULT_HTTPS_PORT));
      return true;
    } else {
      return false;
    }
  }

  private void setListenerPort(int port) throws StepExecutionException {
    SetupLogger.LOGGER.info(String.format("[Proxy] Set Listener Port to %d", port));
    ConfigurationManager.getInstance().getCurrent().put(ConfigKey.LISTENER_PORT.getKey(), String.valueOf(port));
  }

  private boolean generateSelfSignedCertificate(Path certificatePath, Path privateKeyPath) {

    ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
    ByteArrayOutputStream certificate = new ByteArrayOutputStream();

    SSLSelfSignedCertificateGenerator generator = new SSLSelfSignedCertificateGenerator();

    try {
      // The certificate is issued for the canonical local host name, with the country taken from
      // the default locale.
      generator.createCertificateAndPrivateKey(privateKey, certificate, NetworkFunctions.getCanonicalLocalHostName(),
                                               "", "", Locale.getDefault().getCountry());
      // The key is saved before the certificate, so if the certificate write fails the key file
      // may already exist.
      saveToFile(privateKey, privateKeyPath);
      saveToFile(certificate, certificatePath);
      return true;
    } catch (Exception e) {
      SetupLogger.LOGGER.warn("[Proxy] Cannot generate SSL certificate.");
      SetupLogger.LOGGER.warn(e);
      return false;
    }
  }

  private void saveToFile(ByteArrayOutputStream out, @Nonnull Path path) throws IOException {
    File file = path.toFile();
    // getAbsoluteFile makes a bare file name resolve against the working directory, so a parent
    // exists to create.
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    // An existing file at the path is overwritten.
    try (FileOutputStream fileOut = new FileOutputStream(file)) {
      out.writeTo(fileOut);
    }
  }
}
