package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

/** Doubles its input on any number of threads: one channel or several. */
@MultiThreading
public class MtGain implements IMultiChanEffect, ISimpleEffect {
	@Override
	public void process(float[] samples) {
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
