package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the supported channels counts
 * of this plugin (1=mono, 2=stereo...).
 * If this plugin is stereo and only
 * requires stereo data for some operations (ex:
 * mid-side encoding), or it only supports steros
 * opeartion, it must implement this interface
 * to inidcate this.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Channels {
    /**
     * An empty values array together with these defaults places no limit on the channel count.
     */
    int min() default 1;
    int max() default Integer.MAX_VALUE;
    int[] values() default {};
}
