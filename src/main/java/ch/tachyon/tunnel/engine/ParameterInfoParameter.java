/*
 * Exposes one plugin parameter to the host by reading its metadata (description, unit, range,
 * scale, transform) from annotations on the ParameterInfo, and by reading or writing its value on
 * the bound plugin instance. getValue and setValue convert numeric values through the parameter's
 * transform, while the internal accessors work on the raw stored value. Writes through either path
 * go through setInternalValue, which checks the range annotation before storing.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;

/**
 * Implementation of the {@link IParameter} interface that bridges to the {@link ParameterInfo} class.
 * 
 * @param <P>
 *            type of objects this parameter belongs to
 */
public class ParameterInfoParameter<P extends IPlugin> implements IParameter {

	private final P plugin;
	private final ParameterInfo<P> target;

	public ParameterInfoParameter(P plugin, ParameterInfo<P> target) {
		this.plugin = plugin;
		this.target = target;
	}

	@Override
	public String getName() {
		return target.getJavaName();
	}

	@Override
	public String getDisplayName() {
		return target.getDisplayName();
	}

	@Override
	public String getDescription() {
		Description description = target.getAnnotation(Description.class);
		if (description == null) {
			return null;
		}
		return description.value();
	}

	@Override
	public String getUnit() {
		Unit unit = target.getAnnotation(Unit.class);
		if (unit == null) {
			return null;
		}
		return unit.value();
	}

	@Override
	public IParameterTransform getTransform() {
		Transform transformAnno = target.getAnnotation(Transform.class);
		if (transformAnno != null) {
			try {
				// A new transform object is created by reflection on every call, using the
				// annotated class's no-argument constructor, so each getValue and setValue call
				// builds one.
				return transformAnno.value().newInstance();
			} catch (InstantiationException ex) {
				throw new RuntimeException("Cannot instanciate " + transformAnno.value()
						+ " specified by the @Transform annotation on parameter \"" + getDisplayName()
						+ "\" of the plugin \"" + plugin.getClass().getName() + "\"", ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException("Cannot instanciate " + transformAnno.value()
						+ " specified by the @Transform annotation on parameter \"" + getDisplayName()
						+ "\" of the plugin \"" + plugin.getClass().getName() + "\"", ex);
			}
		}
		// Without @Transform, numbers pass through unchanged, e.g. 0.5 stays 0.5.
		return IdentityTransform.getInstance();
	}

	@Override
	public Range getRange() {
		return target.getAnnotation(Range.class);
	}

	@Override
	public ScaleType getScaleType() {
		Scale scale = target.getAnnotation(Scale.class);
		if (scale != null) {
			return scale.value();
		}
		// Parameters without @Scale are treated as linear.
		return ScaleType.LINEAR;
	}

	@Override
	public <E extends Annotation> E getAnnotation(Class<E> type) {
		return target.getAnnotation(type);
	}

	@Override
	public Class<?> getType() {
		return target.getType();
	}

	@Override
	public Object getValue(IProcessingInfo info) {
		Object value = getInternalValue();
		// Non-numeric values are returned as stored.
		if (value instanceof Number) {
			value = getTransform().transform((Number)value, new ProcessingInfoBridge(info));
		}
		return value;
	}

	@Override
	public void setValue (Object value, IProcessingInfo info) {
		if (value instanceof Number) {
			// This is the inverse of getValue: a host-side number is untransformed into the stored
			// value before the range check, so the range applies to the stored value, not the
			// transformed one.
			value = getTransform().untransform((Number) value, new ProcessingInfoBridge(info));
		}
		setInternalValue(value);
	}
	
	@Override
	public Object getInternalValue () {
		return target.getValue(plugin);
	}
	
	/**
	 * Set the value without performing a reverse transform.
	 * @param value
	 *            new value
	 */
	@Override
	public void setInternalValue (Object value) {
		// Check range
		Range range = getRange();
		if (range != null) {
			Class<?> type = getType();
			// The value is converted to double using the parameter's declared type, so any numeric
			// type can be compared against the double bounds; with a range of 0 to 10, for
			// example, 10 passes and 10.5 throws, since both bounds are inclusive.
			double doubleValue = DoubleConverter.toDouble(value, type);
			if (doubleValue < range.minValue() || doubleValue > range.maxValue()) {
				throw new IllegalArgumentException("Value out of range: " + value + "; " + "range: ["
						+ DoubleConverter.fromDouble(range.minValue(), type) + " - "
						+ DoubleConverter.fromDouble(range.maxValue(), type) + "]");
			}
		}

		// Ok, set the value
		target.setValue(plugin, value);
	}

}
