package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the order in which parameters
 * will be processed.<br>
 * The negative order comes before positive
 * (-1 before +1).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    /**
     * Lower values are processed first, so negative orders run before positive ones.
     */
    int value();
}
