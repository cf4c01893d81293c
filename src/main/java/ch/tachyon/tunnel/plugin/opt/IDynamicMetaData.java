/*
 * Supplies at runtime the parameter list, annotations and interface objects that describe a plugin
 * of type P.
 */
package ch.tachyon.tunnel.plugin.opt;

import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;

public interface IDynamicMetaData<P extends IPlugin>
{
	public List<ParameterInfo<P>> getParameters();
	public Collection<Annotation> getAnnotations();
	public Collection<Object> getInterfaces();
}
