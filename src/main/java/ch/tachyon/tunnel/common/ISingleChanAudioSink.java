package ch.tachyon.tunnel.common;

import java.io.Closeable;

/**
 * Interface providing the functionalities required for a {@link ISingleChanAudioSink}.
 * 
 */
public interface ISingleChanAudioSink extends Closeable {
	
	/**
	 * Takes the samples of one channel.
	 */
	public void writeSamples(float[] samples);
	
	/**
	 * Nothing to release by default, so a sink may implement writeSamples alone.
	 */
	@Override
	public default void close() {
	}
}
