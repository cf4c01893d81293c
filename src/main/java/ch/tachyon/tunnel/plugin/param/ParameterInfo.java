package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.Annotation;

/**
 * Describes one parameter of a plugin that gives its parameters at runtime (see
 * {@link ch.tachyon.tunnel.plugin.opt.IDynamicMetaData}), with the means to read and write it on
 * a plugin instance.
 * 
 * @param <P> type of the plugin this parameter belongs to
 */
public abstract class ParameterInfo<P> {
	private final String javaName;
	private final String displayName;
	private final Class<?> type;
	private final Annotation[] annotations;

	/**
	 * @param javaName The name that identifies the parameter
	 * @param displayName The name shown to the user
	 * @param type The type of the parameter's values
	 * @param annotations The annotations of the parameter, such as {@link Range} or {@link Unit}
	 */
	public ParameterInfo(String javaName, String displayName, Class<?> type, Annotation... annotations) {
		this.javaName = javaName;
		this.displayName = displayName;
		this.type = type;
		this.annotations = annotations;
	}

	public String getJavaName() {
		return javaName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * @return The annotation of the given type, or <code>null</code> if the parameter has none
	 */
	public <E extends Annotation> E getAnnotation(Class<E> annoType) {
		for (Annotation annotation : annotations) {
			if (annoType.isInstance(annotation)) {
				return annoType.cast(annotation);
			}
		}
		return null;
	}

	public abstract Object getValue(P plugin);

	public abstract void setValue(P plugin, Object value);
}
