// Stand-in for the host server's API: the unchecked error of the JSON parser.
package com.inet.lib.json;

/**
 * Thrown if a JSON text can't be read into the requested type.
 */
public class JsonException extends RuntimeException
{
    /**
     * @param cause the error of the parser
     */
    public JsonException( Throwable cause )
    {
        super( cause.getMessage(), cause );
    }
}
