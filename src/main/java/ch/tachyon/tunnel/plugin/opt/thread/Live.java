package ch.tachyon.tunnel.plugin.opt.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that a plugin process data live.
 * This avoids latency computations to be done,
 * and therefore allows multithreading to be used.
 * Plugins implementing this interface must not
 * use AudioSources, or the plugin chain
 * may not work properly with multithreading.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Live {
}
