package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * This interface must be implemented by plugins that need samples before or after
 * the processed segment.
 * 
 */
public interface IRequiredBeforeAfter {
    /**
     * Both counts are extra samples the plugin must see outside the processed segment, before and
     * after it.
     */
    long getRequiredSamplesBefore(final IProcessingInfo info);
    long getRequiredSamplesAfter(final IProcessingInfo info);
}
