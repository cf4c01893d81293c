package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that this class may have random reads/writes applied
 * over all its data, and that there is no side effect to it.<br>
 * Note that this does not affect the capability of inserting/deleting
 * data from this class ; it is rather an indication that the
 * random access will behave the same if it is called multiple times.<p>
 * This allows some optimizations by the Tachyon Mixin, if
 * a "Smart Read/Write" option is selected.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RandomReadWriteFriendly {
}
