package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that a parameter is an output parameter.
 * This means it will be updated by the plugin during
 * stream processing. Users will be able to see it
 * in the GUI with a progress bar, but cannot
 * modify it.
 * WARNING : the value must be updated only once per plugin processing.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Out {
}
