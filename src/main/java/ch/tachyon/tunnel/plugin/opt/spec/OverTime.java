package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the day/night use of a plugin.
 * This always refers to a boolean parameter,
 * and there is no nighttime mode if that paramter
 * is false.<br>
 * If night mode is activated,
 * and the parameter at paramterTarget gets below the
 * minValue specified, it will be replaced by
 * the minValueNight value.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OverTime {
    /**
     * Names the boolean parameter that switches night mode on.
     */
    String parameterName();
    double minValue();
    /**
     * NaN is the default, so a plugin that leaves this unset gets no night replacement value.
     */
    double minValueNight() default Double.NaN;
}
