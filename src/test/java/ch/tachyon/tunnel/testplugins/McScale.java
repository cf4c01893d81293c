/*
 * Scales in place: channel 0 is kept, channel 1 doubled and channel 2 tripled.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IMultiChanEffect;

/** Multiplies channel c by c + 1. */
public class McScale implements IMultiChanEffect {
	@Override
	public void process(float[][] samples) {
		// The length comes from channel 0, so every channel must be at least that long.
		process(samples, samples[0].length);
	}

	protected static void process(float[][] samples, int length) {
		for (int chan = 0; chan < samples.length; chan++) {
			for (int i = 0; i < length; i++) {
				samples[chan][i] *= chan + 1;
			}
		}
	}
}
