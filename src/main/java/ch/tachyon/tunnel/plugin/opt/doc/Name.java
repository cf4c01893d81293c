/*
 * Runtime annotation that gives a name to a type or to a method, readable through reflection.
 */
package ch.tachyon.tunnel.plugin.opt.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention( RetentionPolicy.RUNTIME )
public @interface Name
{
	String value();
}
