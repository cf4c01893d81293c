package ch.tachyon.tunnel.common;

import java.io.Closeable;

import javax.sound.sampled.AudioFormat;

/**
 * Interface providing the functionalities required for a {@link IMultiChanAudioSource}.
 * 
 */
public interface IMultiChanAudioSource extends Closeable {
	public AudioFormat getAudioFormat();
	/**
	 * Fills one array per channel and returns a count.
	 */
	public int readSamples(float [][] samples);
	
	@Override
	public void close();
}
