package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Plugin working on frames must implement that
 * interface to indicate how many samples before the
 * first sample of a frame to need to correctly compute
 * a frame.
 *
 */
public interface ITimeLocal {
    /**
     * Counts whole frames, not samples, that must precede the first frame being computed.
     */
    int getRequiredFramesBefore(final IProcessingInfo info);
}
