package ch.tachyon.tunnel.plugin.opt.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares that the plugin is fully multithread-friendly.
 * Markov means that the outputs only depend
 * of the history, and not from future data (no
 * lookahead). Those plugins may be transparently used
 * in a multiple-threads environment.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiThreading {
    /**
     * Left at false, the plugin is not declared history-only, meaning it may depend on future
     * data.
     */
    boolean markov() default false;
}
