package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.common.IoDirection;

/**
 * It is possible to declare a latency greater
 * than zero with this mehod. The value
 * is computed automatically by Tachyon
 * during signal processing, but it may be
 * accessed with this interface. This is useful
 * because it is possible to register
 * AudioSources on the plugin to perform precise
 * control for some sections.
 */
public interface ILatency {
    /**
     * Returns the latency in samples for the given direction, as computed during processing rather
     * than declared.
     */
    int getLatency(final IoDirection dir);
}
