package com.inet.setupwizard.execution.serverrestart;

import com.inet.annotations.JsonData;

/**
 * The response how to restart the server
 */
@JsonData
public class ServerRestartResponse {

    /**
     * -1 means no restart is needed, and -77 means a restart is needed but cannot be done.
     */
    private int serverPort;

    /**
     * The https port is -1 in both of those cases.
     */
    private int serverPortHttps;

    /**
     * Create a new response the new port
     *
     * @param serverPort the port on which the server will be started
     * @param httpsPort the https port
     */
    public ServerRestartResponse(int serverPort, int httpsPort) {
        super();
        this.serverPort = serverPort;
        this.serverPortHttps = httpsPort;
    }

}
