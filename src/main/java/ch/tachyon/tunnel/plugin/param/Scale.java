package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the type of scale of a float value.
 * This affects for example the way a control knob
 * is applied on the parameter:
 * expotential and cube scales are three typical
 * types.<br>
 * The default value is linear.
 * If the number of knob positions is not specified,
 * the default value (10) will be used.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Scale {
    ScaleType value();
    /**
     * Number of knob positions, 10 unless set.
     */
    int steps() default 10;
}
