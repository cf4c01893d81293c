package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the supported sample rates of the data processed by
 * that plugin.
 * If this inferface is not implemented, the plugin will be
 * able to process all sample rates, unless all plugins
 * in the chain must have the save sample rate.
 * In that case, the plugin will be user
 * only if the sample rate is in the bounds specified.
 * In addition, if sample rates in the values array
 * are specified, the plugin may be used only if that list
 * matches those of all other plugins in the chain.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SampleRates {
    /**
     * Defaults accept any non-negative rate up to infinity.
     */
    float min() default 0;
    float max() default Float.POSITIVE_INFINITY;
    /**
     * An empty array adds no list of discrete rates to the min and max bounds.
     */
    float[] values() default {};
}
