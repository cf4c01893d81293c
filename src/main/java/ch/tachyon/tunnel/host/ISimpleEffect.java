package ch.tachyon.tunnel.host;

/**
 * Effects that are able to process a small number of samples only. An example
 * is a compressor or a waveshaper. Usually, these effects introduce no latency
 * (except for lookaheads). They can thus be applied on the fly during
 * <i>real-time</i> playback.<br/>
 * When dealing with ISimple effects, no information about the sampling rate or
 * the input channel configuration is needed.
 * @see IEffect
 */
public interface ISimpleEffect extends IEffect {
	/** Returns the required latency, in samples. */
	public int getLatency();
	
	/**
	 * Processes the provided samples. This is the only routine that should be
	 * performed in the plugin. <strong>IMPORTANT:</strong> The sample array
	 * should be modified directly. In particular, new arrays should not be
	 * created. Actually, any creation of an object or memory allocation at this
	 * stage is to be avoided as much as possible. If there is the need to use
	 * storage space beyond the input samples, you should do so by requesting it
	 * earlier, typically in load().
	 * @param samples samples to process, normalized (-1 to 1) for audio tracks
	 */
	public void process(float[][] samples);
}
