/*
 * Gives each channel its own Delay, created on the first call from that call's channel count. The
 * Delays are then reused, so their state carries from chunk to chunk. The host is told Delay's
 * latency and a fixed chunk of 64 frames.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;

/** {@link Delay} on every channel. */
public class McDelay implements IMultiChanEffect, IFixedChunkLength, ILatency {
	private Delay[] delays;

	@Override
	public int getFixedChunkLength() {
		return 64;
	}

	@Override
	public int getLatency(IoDirection dir) {
		return Delay.LATENCY;
	}

	@Override
	public void process(float[][] samples) {
		// The channel count is fixed by the first chunk; a later chunk with more channels would
		// run past the array.
		if (delays == null) {
			delays = new Delay[samples.length];
			for (int chan = 0; chan < samples.length; chan++) {
				delays[chan] = new Delay();
			}
		}
		for (int chan = 0; chan < samples.length; chan++) {
			delays[chan].process(samples[chan]);
		}
	}
}
