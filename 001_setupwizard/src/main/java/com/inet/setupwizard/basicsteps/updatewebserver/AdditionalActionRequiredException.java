/*
 * Unchecked exception that UpdateWebServerStep.execute catches from execute0; it then deletes the
 * proxy metadata and reports the message as an execution error warning instead of letting the step
 * fail.
 */
package com.inet.setupwizard.basicsteps.updatewebserver;

public class AdditionalActionRequiredException extends RuntimeException {

    public AdditionalActionRequiredException() {
    }

    public AdditionalActionRequiredException( String message, Throwable cause ) {
        super( message, cause );
    }

    public AdditionalActionRequiredException( String message ) {
        super( message );
    }

    public AdditionalActionRequiredException( Throwable cause ) {
        super( cause );
    }
}
