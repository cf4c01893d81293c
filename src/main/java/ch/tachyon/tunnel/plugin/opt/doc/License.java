/*
 * Runtime type annotation naming the ILicensed class that supplies a plugin's licensing details.
 */
package ch.tachyon.tunnel.plugin.opt.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface License
{
	Class<? extends ILicensed> value();
}
