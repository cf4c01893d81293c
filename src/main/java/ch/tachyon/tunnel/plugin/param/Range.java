package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the minimum and maximum (inclusive) range
 * of a parameter.
 * If a float is unbounded, minValue and maxValue can
 * be set to +/- infinity.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {
    /**
     * Both bounds default to the range 0 to 1 inclusive.
     */
    double minValue() default 0.0f;
    double maxValue() default 1.0f;
    /**
     * NaN means no default value is given.
     */
    double defaultValue() default Double.NaN;
}
