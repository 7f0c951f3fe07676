// Stand-in for the static analysis annotation that the plug-in uses to mark accepted findings; it has no effect.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks findings of the static analysis that are accepted on purpose.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    /**
     * @return the names of the accepted findings
     */
    String[] value() default {};

    /**
     * @return why the findings are accepted
     */
    String justification() default "";
}
