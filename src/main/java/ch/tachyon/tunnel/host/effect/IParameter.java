/*
 * Describes one effect parameter: its names, description, type, unit, transform, range, scale and
 * annotations, plus its value. The value has two access paths.
 */
package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.lang.annotation.Annotation;

public interface IParameter
{
	String getDisplayName();
	String getName();
	String getDescription();
	Class<?> getType();
	String getUnit();
	IParameterTransform getTransform();
	Range getRange();
	ScaleType getScaleType();
	<E extends Annotation> E getAnnotation( Class<E> inAnnotation );
	
	/**
	 * This pair reads and writes the value in the context of an IProcessingInfo.
	 */
	Object getValue( IProcessingInfo inProcessingInfo );
	void setValue(Object inValue, IProcessingInfo inProcessingInfo);
	/**
	 * This pair reads and writes the value without any processing info.
	 */
	Object getInternalValue();
	void setInternalValue(Object inValue);
}
