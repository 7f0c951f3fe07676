package com.inet.setupwizard.execution.serverrestart;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.servicemethods.UUIDRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service that stores the setup state and tells the client on which ports the
 * server will be restarted.
 */
public class ServerRestartService extends ServiceMethod<UUIDRequestData, ServerRestartResponse> {

    private ServerRestarter   restarter;

    private ExecutionChainCtrl chainCtrl;

    /**
     * Create a Service to restart the application server.
     * 
     * @param restarter to restart the servers
     * @param chainCtrl to store the configuration
     */
    public ServerRestartService(ServerRestarter restarter, ExecutionChainCtrl chainCtrl) {
        super();
        if (restarter == null) {
            throw new IllegalArgumentException("server restarter must not be null");
        }
        this.restarter = restarter;
        this.chainCtrl = chainCtrl;
    }

    /**
     * Handle the server restart
     *
     * @param request the Servlet Request
     * @param response not used
     * @param uuidRequest the configObject
     * @return the response to the client.
     * @throws IOException if something went wrong
     */
    public ServerRestartResponse handleRestart(HttpServletRequest request, HttpServletResponse response,
                                               UUIDRequestData uuidRequest) throws IOException {
        // write the current status
        chainCtrl.getCURRENT().getPostExecutionInfos().localize();
        // Saved before the restart checks, so the setup state is stored whichever response
        // follows.
        chainCtrl.getCURRENT().save();
        if (!restarter.isRestartRequired()) {
            // -1/-1 tells the client that no restart is needed.
            return new ServerRestartResponse(-1, -1);
        }
        if (!restarter.canRestart()) {
            // -77 marks a required restart that this restarter cannot perform; the ports are not
            // read.
            return new ServerRestartResponse(-77, -1);
        }
        // Only reached when a restart is both required and possible.
        return new ServerRestartResponse(restarter.getServerPort(), restarter.getServerPortHttps());
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.angular.ServiceMethod#getMethodName()
      */
    @Override
    public String getMethodName() {
        return "restartServer";
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.angular.ServiceMethod#getMethodType()
      */
    @Override
    public short getMethodType() {
        return 1;
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.angular.ServiceMethod#invoke(jakarta.servlet.http.HttpServletRequest,
      *      jakarta.servlet.http.HttpServletResponse, java.lang.Object)
      */
    @Override
    public ServerRestartResponse invoke(HttpServletRequest request, HttpServletResponse response, UUIDRequestData data) throws IOException {
        return handleRestart(request, response, data);
    }

}
