package com.inet.setupwizard.execution;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.execution.serverrestart.ServerRestarter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Does nothing apart from stating whether the server restarted or not.
 */
public class ServerRestartStatusServiceMethod extends ServiceMethod<Void, PingServerResponse> {

    private ServerRestarter serverRestarter;

    /**
     * Creates a new {@link ServerRestartStatusServiceMethod} with the given {@link ServerRestarter}
     * 
     * @param serverRestarter the {@link ServerRestarter} to use
     */
    public ServerRestartStatusServiceMethod(ServerRestarter serverRestarter) {
        // Rejected at construction so invoke never has to check for null.
        if (serverRestarter == null) {
            throw new IllegalArgumentException("serverRestarter must not be null");
        }
        this.serverRestarter = serverRestarter;
    }

    /**
     * Does nothing but return true if the server was restarted, false otherwise.
     * 
     * @param request
     * @param response
     * @param object
     * @return true if server was restarted, false otherwise
     * @throws IOException
     */
    @SuppressFBWarnings(value = {"HRS_REQUEST_PARAMETER_TO_HTTP_HEADER",
            "PERMISSIVE_CORS"}, justification = "Overcoming cross-site scripting limitation")
    @Override
    public PingServerResponse invoke(HttpServletRequest request, HttpServletResponse response, Void object)
            throws IOException {
        // Echoes the request's Origin header, so the browser lets the calling page read the
        // response whatever origin it was loaded from.
        response.setHeader("Access-Control-Allow-Origin", request.getHeader("origin"));
        response.setHeader("Access-Control-Allow-Methods", "POST");
        response.setHeader("Access-Control-Allow-Headers", "*");
        // The preflight result may be cached for 86400 seconds, i.e. 24 hours.
        response.setHeader("Access-Control-Max-Age", "86400");

        // Each call only reads the restarter state and changes nothing.
        return new PingServerResponse(serverRestarter.isNoRestartNeeded());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "pingServer";
    }

    /**
     * @return the method type of this service
     */
    public short getMethodType() {
        return 1;
    }

}
