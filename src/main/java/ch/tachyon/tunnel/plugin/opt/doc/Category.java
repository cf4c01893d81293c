/*
 * Runtime annotation on a plugin type that names its category.
 */
package ch.tachyon.tunnel.plugin.opt.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface Category
{
	String value();
	/**
	 * Other categories; an empty array when omitted.
	 */
	String[] alternatives() default {};
}
