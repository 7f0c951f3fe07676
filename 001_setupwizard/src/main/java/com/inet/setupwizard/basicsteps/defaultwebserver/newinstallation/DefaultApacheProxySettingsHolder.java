/*
 * Reads the proxy settings from the resource "apache_http.conf" once, when the class loads, and
 * gives each caller its own copy of the lines.
 */
package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import com.inet.setupwizard.basicsteps.defaultwebserver.resources.DefaultResourceExtractor;

import java.util.ArrayList;
import java.util.List;

public class DefaultApacheProxySettingsHolder {

    private static final List<String> proxySettings;

    static {
        try {
            proxySettings = new DefaultResourceExtractor().readAllLines("apache_http.conf");
        } catch (Exception e) {
           // A read failure aborts class initialization, so every later use of this class fails
           // too.
           throw new IllegalStateException("Could not read content of resource file that contains proxy settings for apache.", e);
        }
    }

    public static List<String> settings() {
        // Returns a new list so callers can change it without touching the shared lines.
        return new ArrayList<>(proxySettings);
    }
}
