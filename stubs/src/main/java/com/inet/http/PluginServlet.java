// Stand-in for the host server's API: a servlet that a plug-in registers for the host's web server.
package com.inet.http;

import jakarta.servlet.Servlet;

/**
 * A servlet of a plug-in. The host serves every registered PluginServlet at its path spec and at every path below it
 * (as the servlet mapping {@code <pathSpec>/*}).
 */
public interface PluginServlet extends Servlet
{
    /**
     * @return the path under which the host serves this servlet, e.g. "/setup"
     */
    String getPathSpec();
}
