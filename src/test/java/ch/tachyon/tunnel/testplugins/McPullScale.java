/*
 * Reads up to a buffer's worth of frames from the source into the buffer, scales only the count
 * actually read, and returns that count.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;

/** {@link McScale} as a pull plugin. */
public class McPullScale implements IMultiChanPullEffect {
	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public int process(IMultiChanAudioSource source, float[][] buffer) {
		int count = source.readSamples(buffer);
		McScale.process(buffer, count);
		return count;
	}
}
