package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * To be used with parameters only defined for powers of two,
 * but that untransform can do the reverse operation as long
 * stored values are powers of two.
 * Output values are always exact ; inputs are rounded to the closest integer.
 */
public class PowerOfTwoTransform implements IParameterTransform {
    private static final double LOG2 = Math.log(2);

    /**
     * Maps an exponent n to 2^n; for example 3 gives 8, and a null input gives null.
     */
    public <E extends Number> E transform(final E input, final IProcessingInfo info) {
        if (input == null) return null;
        if (input instanceof Long) {
            // The shift count is taken modulo 64 for long, so 64 gives 1 rather than overflowing
            // to a large value.
            return (E)Long.valueOf(1L << (int)input.longValue());
        }
        if (input instanceof Integer) {
            // The shift count is taken modulo 32 for int; 31 gives a negative value.
            return (E)Integer.valueOf(1 << input.intValue());
        }
        if (input instanceof Float) {
            // Float and Double inputs are not rounded, so 2.5 gives about 5.66.
            return (E)Float.valueOf((float)(Math.pow(2, input.floatValue())));
        }
        if (input instanceof Double) {
            return (E)Double.valueOf(Math.pow(2, input.doubleValue()));
        }
        throw new UnsupportedOperationException("Number class not supported: " + input.getClass());
    }

    /**
     * Inverse of transform; integer types go through log2 and are rounded to the nearest power,
     * floating types give the exact logarithm.
     */
    public <E extends Number> E untransform(final E output, final IProcessingInfo info) {
        if (output == null) return null;
        if (output instanceof Long) {
            return (E)Long.valueOf(log2(output.longValue()));
        }
        if (output instanceof Integer) {
            // The int is widened to long so the scaling inside log2 cannot overflow int.
            return (E)Integer.valueOf((int)log2(output.longValue()));
        }
        if (output instanceof Float) {
            return (E)Float.valueOf((float)(Math.log(output.doubleValue()) / LOG2));
        }
        if (output instanceof Double) {
            return (E)Double.valueOf(Math.log(output.doubleValue()) / LOG2);
        }
        throw new UnsupportedOperationException("Number class not supported: " + output.getClass());
    }

    /**
     * Computes the logarithm value (power of two) of the parameter given.
     * Value is rounded to the closest integer if need.
     */
    private static long log2(final long value) {
        // Scale by ~sqrt(2) so that truncation rounds to the closest power
        long v = value / 100L * 141L + value % 100L * 141L / 100L;
    
        // Binary search for the highest set bit
        int b = 0;
        // Each step tests the upper half of the remaining bits and shifts it down, giving
        // floor(log2(v)) after six steps. Example: 8*141/100 = 11, whose highest set bit is bit 3,
        // so the result is 3.
        if (v >= (1L << 32)) { b += 32; v >>>= 32; }
        if (v >= (1L << 16)) { b += 16; v >>>= 16; }
        if (v >= (1L << 8))  { b += 8;  v >>>= 8; }
        if (v >= (1L << 4))  { b += 4;  v >>>= 4; }
        if (v >= (1L << 2))  { b += 2;  v >>>= 2; }
        // For v of 0 or 1, b stays 0, so inputs of 0 and 1 both return 0.
        if (v >= (1L << 1))  { b++; }
        return b;
   }
}
