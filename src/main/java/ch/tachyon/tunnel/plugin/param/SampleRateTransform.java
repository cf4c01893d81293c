/*
 * Converts a time in seconds to a sample count by multiplying by the sample rate from info, and
 * converts back by dividing, keeping the input's boxed type. For example, at 44100 Hz, 0.5 s
 * becomes 22050 samples, and 22050 becomes 0.5 again.
 */
package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Converts parameters in seconds to samples back and forth,
 * using the given sample rate given
 * to the method.
 */
public class SampleRateTransform implements IParameterTransform {
    public <E extends Number> E transform(final E input, final IProcessingInfo info) {
        if (input instanceof Float) {
            return (E)Float.valueOf(input.floatValue() * info.getSampleRate());
        }
        if (input instanceof Double) {
            return (E) Double.valueOf(input.doubleValue() * info.getSampleRate());
        }
        // Only Float and Double are handled; Integer, Long and any other Number type end here.
        throw new UnsupportedOperationException("Number class not supported: " + input.getClass());
    }

    public <E extends Number> E untransform(final E output, final IProcessingInfo info) {
        if (output instanceof Float) {
            return (E)Float.valueOf(output.floatValue() / info.getSampleRate());
        }
        if (output instanceof Double) {
            return (E)Double.valueOf(output.doubleValue() / info.getSampleRate());
        }
        throw new UnsupportedOperationException("Number class not supported: " + output.getClass());
    }
}
