package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declare that a paramter is special, and that
 * when it gets updated, it does not directly change
 * the output. Multiple iterations of signal processing
 * are required to converge.<br>
 * Such parameters must be flagged as output also,
 * to be notified after processing and tell us
 * the update has been done.<br>
 * At the end of the optimalization process, the
 * parameter change will be taken into account once, then the
 * optimizer will go to the converged point.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResetProcessing {
}
