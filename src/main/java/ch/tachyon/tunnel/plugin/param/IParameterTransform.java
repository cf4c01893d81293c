package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Interface used to transform signal parameters for plugins.
 * This interface is required because plugins must contain values
 * in given range, which may not always make sense
 * (ie. in RPDF mode, when a probability is between 0 and 1).
 * The user interface generally shows parameters in an other range.
 */
public interface IParameterTransform {
    <E extends Number> E transform(E input, final IProcessingInfo info);
    <E extends Number> E untransform(E output, final IProcessingInfo info);
}
