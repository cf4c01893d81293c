package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

/** Doubles its input on any number of threads, and throws on a chunk whose first sample is negative. */
@MultiThreading
public class MtFailing extends MtGain {
	@Override
	public void process(float[] samples) {
		if (samples[0] < 0) {
			throw new IllegalStateException("Negative chunk");
		}
		super.process(samples);
	}
}
