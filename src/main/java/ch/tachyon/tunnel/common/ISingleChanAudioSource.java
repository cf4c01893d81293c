package ch.tachyon.tunnel.common;

import java.io.Closeable;

import javax.sound.sampled.AudioFormat;

/**
 * Interface providing the functionalities required for a {@link ISingleChanAudioSource}.
 * 
 */
public interface ISingleChanAudioSource extends Closeable {
	
	public AudioFormat getAudioFormat();
	/**
	 * Fills the given buffer and returns a count.
	 */
	public int readSamples(float[] samples);
	
	@Override
	public void close();
}
