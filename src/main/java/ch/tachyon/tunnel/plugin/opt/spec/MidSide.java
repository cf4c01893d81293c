package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines that a class implement the already
 * defined mid-side channel mode :
 * If required, channel 0 will be replaced by
 * m(n)=[l(n)+r(n)]/2
 * and channel 1 by
 * s(n)=[l(n)-r(n)]/2
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MidSide {
}
