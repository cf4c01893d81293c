/*
 * A gain whose single parameter, level, is described at runtime through IDynamicMetaData instead
 * of annotated getters. The range, unit and description annotations sit on an empty private method
 * and are copied onto the ParameterInfo by reflection. The anonymous ParameterInfo reads and
 * writes the level field, which process multiplies into each sample.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.IDynamicMetaData;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;

/** A gain that gives its one parameter at runtime. */
public class DynamicGain implements ISimpleEffect, IDynamicMetaData<DynamicGain> {
	/**
	 * 0.5 halves each sample until level is set.
	 */
	private float level = 0.5f;

	/**
	 * An empty method that only carries the annotations for the level parameter.
	 */
	@Range(minValue = 0, maxValue = 1)
	@Unit("%")
	@Description("How loud")
	private static void annotations() {
	}

	@Override
	public List<ParameterInfo<DynamicGain>> getParameters() {
		Annotation[] annotations;
		try {
			// getDeclaredMethod also finds private methods; the method always exists, so the catch
			// turns a would-be impossible error into an unchecked one.
			annotations = DynamicGain.class.getDeclaredMethod("annotations").getAnnotations();
		} catch (NoSuchMethodException ex) {
			throw new IllegalStateException(ex);
		}
		return List.of(new ParameterInfo<DynamicGain>("level", "Output level", Float.class, annotations) {
			@Override
			public Object getValue(DynamicGain plugin) {
				return plugin.level;
			}

			@Override
			public void setValue(DynamicGain plugin, Object value) {
				// The cast needs a Float; a value of any other type throws ClassCastException.
				plugin.level = (Float) value;
			}
		});
	}

	@Override
	public Collection<Annotation> getAnnotations() {
		// No extra class annotations or interfaces are described beyond the parameters.
		return List.of();
	}

	@Override
	public Collection<Object> getInterfaces() {
		return List.of();
	}

	@Override
	public void process(float[] samples) {
		for (int i = 0; i < samples.length; i++) {
			samples[i] *= level;
		}
	}
}
