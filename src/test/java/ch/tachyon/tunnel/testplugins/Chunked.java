package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;

/** Doubles its input in chunks of 48, and refuses any other length: one channel or several. */
public class Chunked implements IMultiChanEffect, ISimpleEffect, IFixedChunkLength {
	@Override
	public int getFixedChunkLength() {
		return 48;
	}

	@Override
	public void process(float[] samples) {
		if (samples.length != 48) {
			throw new IllegalArgumentException("Chunk of " + samples.length);
		}
		for (int i = 0; i < samples.length; i++) {
			samples[i] *= 2;
		}
	}

	@Override
	public void process(float[][] samples) {
		for (float[] chan : samples) {
			process(chan);
		}
	}
}
