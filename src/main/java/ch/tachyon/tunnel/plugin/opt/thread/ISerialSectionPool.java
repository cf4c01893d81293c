package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Interface used to retrieve serial sections
 * during plugin signal processing.
 */
public interface ISerialSectionPool {
    /**
     * May return null when no section with this name exists.
     */
    ISerialSection getSerialSection(final String name);
    int getThreadIndex();
    IProcessingInfo getProcessingInfo();
    IMtContext getMtContext();
}
