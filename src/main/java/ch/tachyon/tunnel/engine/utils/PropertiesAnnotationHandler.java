/*
 * Supplies annotation member values from Properties text for an annotation proxy built through
 * DynamicAnnotationHandler. Each member call looks up one key, trims its text and converts it to
 * the member's return type, recursing item by item for arrays. A missing key yields null, which
 * the base handler turns into the member's declared default.
 */
package ch.tachyon.tunnel.engine.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Gives the members of an annotation from {@link Properties} entries: <code>value()</code> from
 * the entry named by the prefix, any other member from <code>prefix.member</code>. Arrays are
 * written with their elements separated by commas.
 */
public class PropertiesAnnotationHandler extends DynamicAnnotationHandler {
	private final Class<?> annoType;
	private final Properties properties;
	private final String prefix;

	public PropertiesAnnotationHandler(Class<?> annoType, Properties properties, String prefix) {
		this.annoType = annoType;
		this.properties = properties;
		this.prefix = prefix;
	}

	@Override
	protected Object getMemberValue(Method member) {
		// For prefix Unit, value() reads the key Unit, while a member named scale would read
		// Unit.scale.
		String key = member.getName().equals("value") ? prefix : prefix + "." + member.getName();
		String text = properties.getProperty(key);
		if (text == null) {
			return null;
		}
		return convert(text.trim(), member.getReturnType());
	}

	private Object convert(String text, Class<?> type) {
		if (type.isArray()) {
			// Empty text gives an empty array rather than one empty item; "a, b" gives two items,
			// each trimmed before it is converted.
			String[] items = text.isEmpty() ? new String[0] : text.split(",");
			Object result = Array.newInstance(type.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++) {
				Array.set(result, i, convert(items[i].trim(), type.getComponentType()));
			}
			return result;
		}
		if (type.equals(String.class)) {
			return text;
		}
		if (type.equals(Boolean.TYPE)) {
			// Any text other than true, in any letter case, reads as false.
			return Boolean.valueOf(text);
		}
		if (type.equals(Integer.TYPE)) {
			return Integer.valueOf(text);
		}
		if (type.equals(Long.TYPE)) {
			return Long.valueOf(text);
		}
		if (type.equals(Float.TYPE)) {
			return Float.valueOf(text);
		}
		if (type.equals(Double.TYPE)) {
			return Double.valueOf(text);
		}
		if (type.isEnum()) {
			return valueOf(type, text);
		}
		if (type.equals(Class.class)) {
			try {
				// The class is resolved and initialized through the annotation type's class
				// loader.
				return Class.forName(text, true, annoType.getClassLoader());
			} catch (ClassNotFoundException ex) {
				throw new IllegalArgumentException("Class " + text + " not found for " + prefix, ex);
			}
		}
		throw new UnsupportedOperationException("Unsupported annotation member type " + type + " for " + prefix);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object valueOf(Class<?> enumType, String name) {
		return Enum.valueOf((Class) enumType, name);
	}
}
