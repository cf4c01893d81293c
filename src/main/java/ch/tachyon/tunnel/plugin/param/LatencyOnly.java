package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameters flagged only with this annotation will be used to compute latency only, if
 * the link to be optimized is defined by latency only.
 * Because of it, those parameters are the only one to be set to optimized values,
 * since they do not impact audio quality.<br>
 * Not that if all parameters are LatencyOnly,
 * this will result in plugin parameter to be set to their optimal values without
 * quality negative impact.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LatencyOnly {
    /**
     * NaN default means no optimal value is given for that optimisation target.
     */
    double speedOptimalValue() default Double.NaN;
    double latencyOptimalValue() default Double.NaN;
}
