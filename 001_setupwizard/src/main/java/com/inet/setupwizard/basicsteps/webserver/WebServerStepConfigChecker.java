/*
 * Validates a web-server step configuration and gathers every problem it finds into one list of
 * localized error messages. findProblemsWithConfig runs the option, context, protocol and port
 * checks in turn on a fresh list, so several checks can report at once. Each check applies only to
 * its own option: a standalone config skips the context and protocol checks, and an IIS config
 * skips the port check. Port state and virtual-directory lookups are left to the two injected
 * checkers.
 */
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.shared.servlet.PortChecker;

/**
 * Checks a {@link WebServerStepConfig} for problems.
 *
 */
public class WebServerStepConfigChecker {

  private PortChecker portChecker;
  private MicrosoftIISVirtualDirExistenceChecker vdirChecker;

  /**
   * @param portChecker Gives information if ports are in use or not. Not null.
   * @param vdirChecker Gives information if a vdir exists. Not null.
   */
  public WebServerStepConfigChecker(PortChecker portChecker, MicrosoftIISVirtualDirExistenceChecker vdirChecker) {
    if (portChecker == null) {
      throw new IllegalArgumentException("port checker must not be null");
    }
    if (vdirChecker == null) {
      throw new IllegalArgumentException("vdir checker must not be null");
    }

    this.portChecker = portChecker;
    this.vdirChecker = vdirChecker;
  }

  /**
   * Checks a {@link WebServerStepConfig} for validation errors.
   * 
   * @param config The config that should be checked. Not null.
   * @return problems found in the config. Not null.
   */
  public SetupStepProblems findProblemsWithConfig(WebServerStepConfig config) {
    if (config == null) {
      throw new IllegalArgumentException("step config must not be null");
    }
    SetupStepProblems result = new SetupStepProblems();

    checkOption(result, config);
    checkContext(result, config);
    checkProtocol(result, config);
    checkPort(result, config);

    return result;
  }

  private void checkPort(SetupStepProblems problems, WebServerStepConfig config) {
    if (isStandalone(config)) {
      // The port is kept as a string, so parseInt below runs only after isValidPort has accepted
      // it.
      if (!portChecker.isValidPort(config.port())) {
        addProblem(problems, "webserver.portIsInvalid");
      } else {
        int port = Integer.parseInt(config.port());
        // The server's current port is already bound by the server itself, so availability is
        // tested only for a different port; keeping the current port never reports it as
        // unavailable.
        if (!portChecker.isSameAsPortThatServerIsListeningOn(port)) {
          if (!portChecker.isAvailable(port)) {
            addProblem(problems, "webserver.portIsNotAvailable", config.port());
          }
        }
      }
    }
  }

  private void checkProtocol(SetupStepProblems problems, WebServerStepConfig config) {
    if (isIis(config)) {
      if (!isHttpProtocol(config) && !isHttpsProtocol(config)) {
        addProblem(problems, "webserver.protocolIsInvalid");
      }
    }
  }

  private void checkContext(SetupStepProblems problems, WebServerStepConfig config) {
    if (isIis(config)) {
      String context = config.context();
      // Each context failure returns at once, so at most one context error is added.
      if (context == null || context.isEmpty()) {
        addProblem(problems, "webserver.contextIsMissing");
        return;
      }

      // Removes every character other than letters, digits, hyphen and underscore, so a shorter
      // result means a forbidden character; for example "my app" (6 chars) becomes "myapp" (5),
      // which is reported as invalid.
      String validContext = context.replaceAll("[^\\-_0-9a-zA-Z]", "");
      if (context.length() != validContext.length()) {
        addProblem(problems, "webserver.contextIsInvalid");
        return;
      }

      try {
        if (!vdirChecker.isVirtualDirNameAvailable(config.context())) {
          addProblem(problems, "webserver.contextAlreadyExists");
          return;
        }
      } catch (CommandExecutor.UnsuccessfulExecutionException ex) {
        // existence of the vdir can not be determined, so no problem is reported
      }
    }
  }

  private void checkOption(SetupStepProblems problems, WebServerStepConfig config) {
    // A null, empty or unknown option gets this error, and every later check then skips the
    // config.
    if (!isIis(config) && !isStandalone(config)) {
      addProblem(problems, "webserver.optionIsInvalid");
    }
  }

  private boolean isHttpProtocol(WebServerStepConfig config) {
    return WebServerStepConfig.PROTOCOL_HTTP.equals(config.protocol());
  }

  private boolean isHttpsProtocol(WebServerStepConfig config) {
    return WebServerStepConfig.PROTOCOL_HTTPS.equals(config.protocol());
  }

  private boolean isStandalone(WebServerStepConfig config) {
    return WebServerStepConfig.STANDALONE.equals(config.option());
  }

  private boolean isIis(WebServerStepConfig config) {
    return WebServerStepConfig.MICROSOFT_IIS.equals(config.option());
  }

  private void addProblem(SetupStepProblems problems, String messageKey, Object... params) {
    // The params fill the message placeholders, such as the rejected port string.
    problems.addError(SetupWizardPlugin.MSG.getMsg(messageKey, params));
  }
}
