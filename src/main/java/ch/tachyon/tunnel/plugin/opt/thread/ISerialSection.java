package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Source serial descriptor, used to
 * create serial sections for multithreaded plugins.
 */
public interface ISerialSection {
    String getName();
    Object getUserData();
    <E> E getUserData(final Class<E> expectedType);

    /**
     * Enter and leave are expected to be called as a pair around the serial work.
     */
    void enterSerialSection();
    void leaveSerialSection();
    void sync();

    long getClock();
}
