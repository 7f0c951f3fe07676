package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;

/**
 * Response to a {@link ServerRestartStatusServiceMethod} request.
 */
@JsonData
public class PingServerResponse {

    private boolean wasRestarted;

    /**
     * @param wasRestarted true if the server was newly started (i.e. this ping was the first request to it), false
     *            otherwise
     */
    public PingServerResponse(boolean wasRestarted) {
        this.wasRestarted = wasRestarted;
    }

    /**
     * Used only when deserializing; the flag then keeps its default false until the JSON sets it.
     */
    @SuppressWarnings("unused")
    private PingServerResponse() {
        //for the serialisation
    }

    /**
     * @return true if the server was newly started (i.e. this ping was the first request to it), false otherwise
     */
    public boolean wasRestarted() {
        return wasRestarted;
    }
}
