package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Interface used to create serial sections
 * during plugin processing pipeline initialization.
 */
public interface ISerialSectionFactory {
    ISerialSection createSerialSection(final String name, final Object userData);
    /**
     * Asks for at least this much input history to be kept.
     */
    void ensureMinInputHistorySize(final int size);
    IProcessingInfo getProcessingInfo();
    IMtContext getMtContext();
}
