package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Default section creator/manager. It accepts to be
 * given plugins that declare serials sections,
 * but keeps references to them in a hash map
 * instead of creating the control threads.
 * The sections will be used only if the user
 * selects at least 2 threads in an
 * interleaved or markov multithreading mode.
 */
public class DummySerialSectionManager implements ISerialSectionFactory, ISerialSectionPool {
    /**
     * Keyed by section name; creating a second section with the same name replaces the first in
     * the map.
     */
    private final Map<String, ISerialSection> pool = new HashMap<String, ISerialSection>();
    private final IProcessingInfo info;

    public DummySerialSectionManager(final IProcessingInfo info) {
        this.info = info;
    }

    /**
     * The section is stored so a later lookup by name finds it; a null name is accepted as a
     * HashMap key.
     */
    public ISerialSection createSerialSection(final String name, final Object userData) {
        final ISerialSection result = new DummySerialSection(name, userData);
        this.pool.put(name, result);
        return result;
    }

    /**
     * Does nothing here; no input history is kept when no threads are started.
     */
    public void ensureMinInputHistorySize(final int value) {
    }

    public IProcessingInfo getProcessingInfo() {
        return this.info;
    }

    /**
     * A new single-thread context is returned on every call, so callers cannot expect the same
     * instance twice.
     */
    public IMtContext getMtContext() {
        return new DummyMtContext();
    }

    /**
     * This does the exact same thing as the other class.
     * However, if a section is looked up, this means the
     * user has activated multithreading, so we need to
     * watch serial sections (otherwise, we don't touch them at all).
     * Since we don't create new threads, the plugin won't have
     * access to a section from other thread, so we can return null if not found,
     * without system breakdown risking later.
     */
    public ISerialSection getSerialSection(final String name) {
        // Returns null for a name that was never created.
        return this.pool.get(name);
    }

    /**
     * Always thread 0, since this manager never starts other threads.
     */
    public int getThreadIndex() {
        return 0;
    }
}
