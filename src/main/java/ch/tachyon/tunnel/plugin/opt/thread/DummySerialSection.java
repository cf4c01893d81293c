package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Default serial section implementation,
 * used if the user does not activate multithreading.
 * This class is based on a clock counter,
 * that increments each time the section is
 * entered/leaved or a sync is done.
 */
public class DummySerialSection implements ISerialSection {
    /**
     * Logical clock; leaving the section and sync each advance it by one, entering does not.
     */
    private long ticks;
    private final String name;
    private final Object userData;

    public DummySerialSection() {
        this(null, null);
    }

    public DummySerialSection(final String name, final Object userData) {
        this.name = name;
        this.userData = userData;
    }

    public String getName() {
        return name;
    }

    public Object getUserData() {
        return this.userData;
    }

    /**
     * Returns null when no user data is set, and throws ClassCastException rather than returning
     * null on a type mismatch.
     */
    @SuppressWarnings("unchecked")
    public <E> E getUserData(final Class<E> expectedType) {
        if (this.userData == null) return null; // No user data
        if (expectedType.isInstance(this.userData)) {
            return (E)this.userData;
        }
        else {
            throw new ClassCastException("Cannot cast " + this.userData.getClass() + " to " + expectedType);
        }
    }

    /**
     * With a single thread there is nothing to wait for, so entering does nothing and leaves the
     * clock unchanged.
     */
    public void enterSerialSection() {
    }

    public void leaveSerialSection() {
        ticks++;
    }

    public void sync() {
        ticks++;
    }

    /**
     * Example: enter, leave, sync gives a clock of 2.
     */
    public long getClock() {
        return ticks;
    }
}
