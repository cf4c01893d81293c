package ch.tachyon.tunnel.engine.utils;

/**
 * Converts parameter values to and from doubles, so that ranges and defaults, which annotations
 * give as doubles, apply to every parameter type: numbers, booleans (0 or 1) and enums (the index
 * of the constant).
 */
public class DoubleConverter {

	public static double toDouble(Object value, Class<?> type) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1.0 : 0.0;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).ordinal();
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to a double for a parameter of " + type);
	}

	/**
	 * Whole number types are rounded to the closest value.
	 */
	public static Object fromDouble(double value, Class<?> type) {
		if (type.equals(Double.class) || type.equals(Double.TYPE)) {
			return value;
		}
		if (type.equals(Float.class) || type.equals(Float.TYPE)) {
			return (float) value;
		}
		if (type.equals(Long.class) || type.equals(Long.TYPE)) {
			return Math.round(value);
		}
		if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {
			return (int) Math.round(value);
		}
		if (type.equals(Short.class) || type.equals(Short.TYPE)) {
			return (short) Math.round(value);
		}
		if (type.equals(Byte.class) || type.equals(Byte.TYPE)) {
			return (byte) Math.round(value);
		}
		if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
			return value != 0;
		}
		if (type.isEnum()) {
			return type.getEnumConstants()[(int) Math.round(value)];
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to " + type);
	}
}
