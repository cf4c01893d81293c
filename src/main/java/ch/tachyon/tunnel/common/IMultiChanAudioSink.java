package ch.tachyon.tunnel.common;

import java.io.Closeable;

/**
 * Interface providing the functionalities required for a {@link IMultiChanAudioSink}.
 * 
 */
public interface IMultiChanAudioSink extends Closeable {
	
	/**
	 * Takes one array per channel.
	 */
	public void writeSamples (float[][] sample);
	
	@Override
	public void close();
}
