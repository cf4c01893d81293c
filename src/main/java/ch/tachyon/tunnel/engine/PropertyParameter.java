/*
 * Exposes one bean property of a plugin as a host parameter, reading and writing it through the
 * property's reader and writer methods by reflection. Name, order, description, unit, range, scale
 * and transform come from annotations on the reader method. When an annotation is absent there, it
 * is built at run time from Properties entries under propertyPrefix followed by the annotation's
 * simple name. Host-facing numeric values pass through the transform, while internal values are
 * the raw property values, range-checked on write.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.engine.utils.DynamicAnnotationHandler;
import ch.tachyon.tunnel.engine.utils.PropertiesAnnotationHandler;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class PropertyParameter<P extends IPlugin> implements IParameter {
	private final P plugin;
	private final Properties properties;
	private final String propertyPrefix;
	private final Method reader;
	private final Method writer;
	private final Class<?> type;
	private final String javaName;
	private final String displayName;
	private final int order;
	
	public PropertyParameter(P plugin, MemberInfo property, Properties properties, String propertyPrefix) {
		this.plugin = plugin;
		this.reader = property.getReader();
		this.writer = property.getWriter();
		this.type = property.getType();
		this.properties = properties;
		this.propertyPrefix = propertyPrefix;

		String propName = property.getName(); 
		javaName = propName;
		Name nameAnno = getAnnotation(Name.class);
		if (nameAnno != null) {
			displayName = nameAnno.value();
		}
		else {
			// Without @Name, the property name's first letter is capitalized before convertName,
			// so "gain" is passed on as "Gain".
			displayName = PluginToHostWrapper.convertName(propName.substring(0, 1).toUpperCase() + propName.substring(1));
		}
		
		Order orderAnno = getAnnotation(Order.class);
		if (orderAnno != null) {
			order = orderAnno.value();
		}
		else {
			// Parameters without @Order all share order 0.
			order = 0;
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return javaName;
	}
	
	public int getOrder() {
		return order;
	}
	
	public Class<?> getType() {
		return type;
	}

	public String getDescription() {
		Description description = getAnnotation(Description.class);
		if (description != null) {
			return description.value();
		}
		else {
			return null;
		}
	}

	public String getUnit() {
		Unit unit = getAnnotation(Unit.class);
		if (unit != null) {
			return unit.value();
		}
		else {
			return null;
		}
	}

	public IParameterTransform getTransform() {
		Transform transformAnno = getAnnotation(Transform.class);
		if (transformAnno != null) {
			try {
				return transformAnno.value().newInstance();
			}
			catch (InstantiationException ex) {
				throw new RuntimeException(
						"Cannot instanciate " + transformAnno.value() + 
						" specified by the @Transform annotation on parameter \"" + displayName + 
						"\" of the plugin \"" + plugin.getClass().getName() + "\"", ex);					
			} 
			catch (IllegalAccessException ex) {
				throw new RuntimeException(
						"Cannot instanciate " + transformAnno.value() + 
						" specified by the @Transform annotation on parameter \"" + displayName + 
						"\" of the plugin \"" + plugin.getClass().getName() + "\"", ex);					
			}					
		}
		else {
			return IdentityTransform.getInstance();
		}

	}

	public Range getRange() {
		return getAnnotation(Range.class);
	}

	public ScaleType getScaleType() {
		Scale scale = getAnnotation(Scale.class);
		if (scale != null) {
			return scale.value();
		}
		else {
			return ScaleType.LINEAR;
		}
	}
	
	public <E extends Annotation> E getAnnotation(Class<E> annoType) {
		// An annotation on the reader method takes precedence over any Properties entries. The
		// method returns null when neither source has one.
		E result = reader.getAnnotation(annoType);
		if (result != null) {
			return result;
		}
		
		if (isAnnoPropertyPresent(annoType)) {
			return DynamicAnnotationHandler.newAnnotation(annoType, new PropertiesAnnotationHandler(annoType, properties, propertyPrefix + "." + annoType.getSimpleName()));
		}
		else {
			return null;
		}
	}

	private boolean isAnnoPropertyPresent(Class<?> annoType) {
		String prefix = propertyPrefix + "." + annoType.getSimpleName();
		for (Object key0: properties.keySet()) {
			String key = String.valueOf(key0);
			// With prefix "p.gain", the keys "p.gain.Range" and "p.gain.Range.minValue" count as
			// present for Range, but "p.gain.RangeX" does not. The trailing-dot test keeps
			// annotations whose names share a prefix apart.
			if (key.equals(prefix) || key.startsWith(prefix + ".")) {
				return true;
			}
		}
		return false;
	}

	public Object getValue(IProcessingInfo info) {
		// Non-numeric values bypass the transform. The bridge built per call wraps info with
		// timeLocal 0 and no storage or thread context.
		Object value = getInternalValue();
		if (value instanceof Number) {
			return getTransform().transform((Number) value, new ProcessingInfoBridge(info));
		}
		else {
			return value;
		}
	}

	public void setValue(Object value, IProcessingInfo info) {
		if (value instanceof Number) {
			value = getTransform().untransform((Number) value, new ProcessingInfoBridge(info));
		}
		setInternalValue(value);
	}

	public Object getInternalValue() {
		// Reflection failures are printed and yield null instead of propagating to the host.
		try {
			return reader.invoke(plugin);
		}
		catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			return null;
		}
		catch (IllegalAccessException ex) {
			ex.printStackTrace();
			return null;
		}
		catch (InvocationTargetException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public void setInternalValue(Object value) {
		Range range = getRange();
		if (range != null) {
			double doubleValue = DoubleConverter.toDouble(value, type);
			if (doubleValue < range.minValue() || doubleValue > range.maxValue()) {
				// A value outside the range that equals a bound once both are rounded to float is
				// accepted instead of throwing. So double rounding noise right at a bound is
				// tolerated.
				if ((float) doubleValue == (float) range.minValue()) {
					doubleValue = range.minValue();
					value = DoubleConverter.fromDouble(doubleValue, type);
				}
				else if ((float) doubleValue == (float) range.maxValue()) {
					doubleValue = range.maxValue();
					value = DoubleConverter.fromDouble(doubleValue, type);
				}
				else {
					throw new IllegalArgumentException("Value out of range for parameter \"" 
							+ getDisplayName() + "\": "
							+ value
							+ "; range: [" + DoubleConverter.fromDouble(range.minValue(), type)
							+ " - " + DoubleConverter.fromDouble(range.maxValue(), type) + "]");
				}
			}
		}
		
		Class<?> valueClass = value.getClass();
		// Primitive-typed properties skip this check because a boxed value is never assignable to
		// a primitive Class; reflection unboxes it at invoke time instead. A matching class name
		// from another class loader gets its own message.
		if (!type.isAssignableFrom(valueClass) && !type.isPrimitive()) {
			if (type.getName().equals(valueClass.getName())) {
				throw new ClassCastException("ClassLoader mismatch: the value loaded with ClassLoader \"" + valueClass.getClassLoader() +
						"\" cannot be assigned to the plugin loaded with ClassLoader \"" + type.getClassLoader() + "\"");
			}
			else {
				throw new ClassCastException(valueClass + " is not assignable to " + type);
			}
		}
		
		try {
			writer.invoke(plugin, value);
		}
		catch (IllegalArgumentException ex) {
			// For primitive types a wrongly typed value only surfaces here, so it is reported as a
			// ClassCastException like the non-primitive case. Other reflection failures are only
			// printed, and the write does not happen.
			if (type.isPrimitive()) {
				throw new ClassCastException(value.getClass() + " is not assignable to " + type);
			}
			ex.printStackTrace();
		}
		catch (IllegalAccessException ex) {
			ex.printStackTrace();
		}
		catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}

	}
	
	@Override
	public String toString() {
		return plugin.getClass().getSimpleName() + "#" + getName();
	}
}
