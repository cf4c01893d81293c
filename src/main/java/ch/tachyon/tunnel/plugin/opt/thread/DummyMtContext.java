package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Default multithreading context, that assumes
 * that a single thread runs. This context is
 * used by default if a plugin declares a serial
 * section, but there is no multithreading option
 * activated.
 */
public class DummyMtContext implements IMtContext {
    /**
     * Only one thread ever runs in this context.
     */
    public int getMaxNbThreads() {
        return 1;
    }

    public boolean isMultiCore() {
        return false;
    }

    /**
     * The thread count is fixed at one, so any attempt to change it throws.
     */
    public void setNbThreads(final int nbThreads) throws IllegalStateException {
        throw new IllegalStateException();
    }

    /**
     * Both skew limits are 1, matching a single thread that can never run ahead of itself.
     */
    public int getSerialRunningMaxSkew() {
        return 1;
    }

    public int getSerialTotalMaxSkew() {
        return 1;
    }
}
