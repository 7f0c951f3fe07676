// Stand-in for the host server's API: marks a type that is not part of the public API.
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an API that is meant for internal use only.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi
{
}
