package ch.tachyon.tunnel.host;

import java.util.BitSet;

/**
 * What the host tells the engine about the audio it is about to process; the engine hands it on
 * to the plugin through a bridge.
 */
public interface IProcessingInfo {
	public int getNumberOfChannels();
	public BitSet getChannels();
	public float getSampleRate();
	public int getQuantization();
	/**
	 * The length the plugin would like is given; the result is the longest chunk the host passes.
	 */
	public int getMaxChunkLength(int localLimit);
	public int getHostPreferredChunkLength();
	/**
	 * The plugin proposes a chunk length and uses the one that is returned.
	 */
	public int negociateFixedChunkLength(int optimalChunkLength);
	public long getLength();
}
