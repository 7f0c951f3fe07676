package com.inet.setupwizard.basicsteps.webserver;

import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;

/**
 * This abstract step represents the step in the setup wizard that lets the developer specify how to run the server
 * application.
 *
 */
public abstract class WebServerStep<CONFIGURATION extends WebServerStepConfig> extends SetupStep<CONFIGURATION> {

  /** The key that is used to refer to this step-type. */
  public static final StepKey KEY = new StepKey("webserver");

  @Override
  public String getStepDisplayName() {
    return SetupWizardPlugin.MSG.getMsg("webserver.displayname");
  }

  @Override
  public StepKey stepKey() {
    return KEY;
  }

  @Override
  public SetupStepPriority getPriority() {
    return BasicStepPriorities.WEBSERVER;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(CONFIGURATION stepConfig) {
    // The slash is added only for display. For example, "reports" becomes "/reports".
    String context = '/' + stepConfig.context();
    switch (stepConfig.option()) {
      case WebServerStepConfig.MICROSOFT_IIS:
        return () -> SetupWizardPlugin.MSG.getMsg("webserver.executionMessage.iis", context);
      case WebServerStepConfig.STANDALONE:
        // The context is computed now, but the port is read only when the message is requested.
        return () -> SetupWizardPlugin.MSG.getMsg("webserver.executionMessage.standalone", stepConfig.port());
      default:
        // Options other than iis and standalone produce no execution message.
        return null;
    }
  }
}
