/*
 * Runtime type annotation carrying a documentation string, kept at runtime so reflection can read
 * it.
 */
package ch.tachyon.tunnel.plugin.opt.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface Documentation
{
	String value();
}
