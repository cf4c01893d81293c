package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Implement this interface if the stream channel count may be modified.
 */
public interface IChangeChannelCount {
    /**
     * Returns the channel count the plugin produces, which may differ from the input count.
     */
    int getNbOutputChannels(final IProcessingInfo info);
}
