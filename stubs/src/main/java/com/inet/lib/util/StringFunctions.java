// Stand-in for the host server's API: string helpers.
package com.inet.lib.util;

/**
 * Helper for strings.
 */
public class StringFunctions
{
    /**
     * @param value the string
     * @return true if it is null or has no characters
     */
    public static boolean isEmpty( String value )
    {
        return value == null || value.isEmpty();
    }

    /**
     * Encodes the characters that have a meaning in HTML.
     *
     * @param text the plain text
     * @return the text to put into HTML, null for null
     */
    public static String encodeHTML( String text )
    {
        if( text == null )
        {
            return null;
        }
        StringBuilder html = new StringBuilder( text.length() );
        for( char c : text.toCharArray() )
        {
            switch( c )
            {
                case '&':
                    html.append( "&amp;" );
                    break;
                case '<':
                    html.append( "&lt;" );
                    break;
                case '>':
                    html.append( "&gt;" );
                    break;
                case '"':
                    html.append( "&quot;" );
                    break;
                case '\'':
                    html.append( "&#39;" );
                    break;
                default:
                    html.append( c );
            }
        }
        return html.toString();
    }
}
