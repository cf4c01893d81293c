/*
 * Keeps one Smoother per channel, built on the first call from that chunk's channel count. Each
 * channel's last input therefore carries into its next chunk, and the host is asked for one frame
 * before each chunk.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

/** {@link MtSmoother} on every channel. */
@MultiThreading
public class McMtSmoother implements IMultiChanEffect, ITimeLocal {
	private Smoother[] smoothers;

	@Override
	public int getRequiredFramesBefore(IProcessingInfo info) {
		return 1;
	}

	@Override
	public void process(float[][] samples) {
		// The smoothers are built only once and then reused, so each one's previous sample
		// survives between calls.
		if (smoothers == null) {
			smoothers = new Smoother[samples.length];
			for (int chan = 0; chan < samples.length; chan++) {
				smoothers[chan] = new Smoother();
			}
		}
		for (int chan = 0; chan < samples.length; chan++) {
			smoothers[chan].process(samples[chan]);
		}
	}
}
