/*
 * Answers every request on the /setup path with one of two HTML pages from the classpath, chosen
 * by a flag set beforehand through setRemoteGuiAvailable. service reads the flag, and
 * writeResource copies the chosen page's bytes into the response.
 */
package com.inet.setupwizard;

import com.inet.http.PluginServlet;
import com.inet.lib.util.IOFunctions;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A servlet which shows a simple page when the remote GUI is not available.
 */
public class NoRemoteGuiServlet extends HttpServlet implements PluginServlet
{
  /**
   * Defaults to false, so until the setter is called, service sends noRemoteGuiNothingToDo.html.
   */
  private boolean remoteGuiAvailable;

  public void setRemoteGuiAvailable( boolean remoteGuiAvailable )
  {
    this.remoteGuiAvailable = remoteGuiAvailable;
  }

  @Override
  public String getPathSpec()
  {
    return "/setup";
  }

  @Override
  public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
  {
    if( remoteGuiAvailable )
    {
      // The resource name is resolved relative to this class's package, so it is looked up in
      // com/inet/setupwizard/resources.
      writeResource( getClass().getResource( "resources/noRemoteGui.html" ), resp );
    }
    else
    {
      writeResource( getClass().getResource( "resources/noRemoteGuiNothingToDo.html" ), resp );
    }

  }

  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Reading only from classpath" )
  private void writeResource( URL url, HttpServletResponse resp ) throws IOException
  {
    ServletOutputStream out = resp.getOutputStream();
    // Only the resource stream is closed by this block; the servlet output stream is flushed but
    // left open.
    try (InputStream is = url.openStream())
    {
      IOFunctions.copyData( is, out );
      out.flush();
    }
  }

}
