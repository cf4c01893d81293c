/*
 * Facts about a processing run given to plugins: channel count and set, sample rate, quantization,
 * chunk lengths, total length, storage and multithreading context.
 */
package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.BitSet;

public interface IProcessingInfo
{
	public int getNumberOfChannels();
	public BitSet getChannels();
	public float getSampleRate();
	public int getQuantization();
	public int getMaxChunkLength( int inReadChunkLength );
	public int getHostPreferredChunkLength();
	
	/**
	 * Takes the plugin's preferred chunk length and returns the length to use.
	 */
	public int negociateFixedChunkLength( int inPreferredChunkLength );
	public long getLength();
	public IStorage getStorage();
	
	public IMtContext getMtContext();
}
