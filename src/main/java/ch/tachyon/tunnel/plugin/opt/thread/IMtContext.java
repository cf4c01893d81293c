package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Represents the number of threads available for serial processing.
 */
public interface IMtContext {
    int getMaxNbThreads();
    boolean isMultiCore();
    /**
     * May throw IllegalStateException when the thread count cannot be changed.
     */
    void setNbThreads(final int nbThreads) throws IllegalStateException;
    int getSerialRunningMaxSkew();
    int getSerialTotalMaxSkew();
}
