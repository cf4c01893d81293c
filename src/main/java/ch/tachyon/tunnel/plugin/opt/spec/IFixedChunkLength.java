package ch.tachyon.tunnel.plugin.opt.spec;

/**
 * Implement this interface if your plugin only handles data of fixed size.
 * The signa processor will split the signal into blocks of this length,
 * and your plugin will be called repeatedly with each block.
 */
public interface IFixedChunkLength {
    /**
     * Every block handed to the plugin holds exactly this many samples.
     */
    int getFixedChunkLength();
}
