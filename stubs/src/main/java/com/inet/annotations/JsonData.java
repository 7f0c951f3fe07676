// Stand-in for the host server's API: marks a class whose fields are read and written as JSON.
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that is serialized to JSON and back by its fields, see {@link com.inet.lib.json.Json}.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonData
{
}
