package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Plugins that declare a serial section may implement
 * this interface to get duplicated (to avoid concurrency
 * problems if the plugin has to run in multiple threads).
 * This interface is needed to create a new instance of the
 * plugin that will be used in an individual signal processing 
 * thread.
 */
public interface IDuplicatable {
    /**
     * The returned object is expected to be a separate plugin instance for one processing thread.
     */
    Object duplicate(final IProcessingInfo info);
}
