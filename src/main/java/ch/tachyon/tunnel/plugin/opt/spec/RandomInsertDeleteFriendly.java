package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that this class may have random insert/delete operations applied
 * over all its data, and that there is no side effect to it.<br>
 * No other operation than insert/delete should be supported if that interface
 * is implemented.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RandomInsertDeleteFriendly {
}
