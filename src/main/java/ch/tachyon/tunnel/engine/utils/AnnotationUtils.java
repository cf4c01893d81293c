package ch.tachyon.tunnel.engine.utils;

import java.lang.annotation.Annotation;
import java.util.Properties;

/**
 * Reads the annotations of a plugin class, which may also be given in the plugin's properties.
 */
public class AnnotationUtils {

	/**
	 * @param type The plugin class
	 * @param annoType The annotation to look for
	 * @param properties The plugin's properties: an entry named after the annotation's simple name
	 * gives its <code>value()</code>, one named <code>SimpleName.member</code> any other member
	 * @return The annotation on the class, else one built from the properties, else
	 * <code>null</code>
	 */
	public static <E extends Annotation> E getAnnotation(Class<?> type, Class<E> annoType, Properties properties) {
		E result = type.getAnnotation(annoType);
		if (result != null) {
			return result;
		}
		String prefix = annoType.getSimpleName();
		for (Object key0 : properties.keySet()) {
			String key = String.valueOf(key0);
			if (key.equals(prefix) || key.startsWith(prefix + ".")) {
				return DynamicAnnotationHandler.newAnnotation(annoType,
						new PropertiesAnnotationHandler(annoType, properties, prefix));
			}
		}
		return null;
	}
}
