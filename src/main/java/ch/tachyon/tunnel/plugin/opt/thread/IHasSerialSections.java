package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * A plugin that declares serial sections must implement this
 * interface to have access to them. This is useful to a plugin.
 */
public interface IHasSerialSections {
    /**
     * Called with a factory to create the sections; the pool is passed separately through
     * setSerialSections.
     */
    void createSerialSections(ISerialSectionFactory factory);
    void setSerialSections(ISerialSectionPool pool);
}
