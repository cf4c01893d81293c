/*
 * A fixed-chunk delay line: it takes chunks of exactly 64 samples and returns each sample 10
 * samples later, reporting that 10 as its latency. The ring of 10 floats and its index persist
 * across calls, so the delay runs across chunk boundaries.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;

/** Takes chunks of 64 samples and gives its input back 10 samples late, which it reports. */
public class Delay implements ISimpleEffect, IFixedChunkLength, ILatency {
	public static final int LATENCY = 10;
	/**
	 * Holds the last 10 inputs; it starts at zero, so the first 10 outputs of a stream are 0.
	 */
	private final float[] line = new float[LATENCY];
	private int index;

	@Override
	public int getFixedChunkLength() {
		return 64;
	}

	@Override
	public int getLatency(IoDirection dir) {
		return LATENCY;
	}

	@Override
	public void process(float[] samples) {
		if (samples.length != 64) {
			throw new IllegalArgumentException("Chunk of " + samples.length);
		}
		for (int i = 0; i < samples.length; i++) {
			// Each sample swaps with the slot written 10 samples earlier; e.g. input 5 at position
			// 0 comes out at position 10, and index wraps from 9 to 0.
			float input = samples[i];
			samples[i] = line[index];
			line[index] = input;
			index = (index + 1) % LATENCY;
		}
	}
}
