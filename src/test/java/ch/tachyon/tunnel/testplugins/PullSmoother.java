/*
 * Fills the buffer from the source and smooths only the frames read, with the previous sample
 * carried in Smoother's state. It then returns how many frames were read.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.plugin.IPullEffect;

/** {@link Smoother} as a pull plugin. */
public class PullSmoother extends Smoother implements IPullEffect {
	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public int process(ISingleChanAudioSource source, float[] buffer) {
		int count = source.readSamples(buffer);
		process(buffer, count);
		return count;
	}
}
