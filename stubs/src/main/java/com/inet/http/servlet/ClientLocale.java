// Stand-in for the host server's API: the locale of the client that a request comes from.
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client of the current request.
 */
public class ClientLocale
{
    /**
     * @return the locale of the current thread's client; the stand-in keeps none per client and gives the default
     *         locale, as its texts do
     */
    public static Locale getThreadLocale()
    {
        return Locale.getDefault();
    }
}
