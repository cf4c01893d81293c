/*
 * Smooths a copy of each chunk with its own Smoother, then pushes the result to the sink as two
 * writes split at length / 2. Each duplicate starts with a fresh Smoother at amount 0.5, and the
 * host is asked for one frame before each chunk.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import java.util.Arrays;

/** {@link MtSmoother} as a push plugin that writes each chunk in two parts. */
@MultiThreading
public class MtPushSmoother implements IPushEffect, ITimeLocal, IDuplicatable {
	private final Smoother smoother = new Smoother();

	@Override
	public int getRequiredFramesBefore(IProcessingInfo info) {
		return 1;
	}

	@Override
	public Object duplicate(IProcessingInfo info) {
		return new MtPushSmoother();
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public void process(float[] input, int length, ISingleChanAudioSink sink) {
		float[] output = Arrays.copyOf(input, length);
		smoother.process(output, length);
		// Integer division picks the split. For length 5 the writes are frames 0–1 and 2–4, and
		// for length 1 the first write is empty.
		sink.writeSamples(Arrays.copyOfRange(output, 0, length / 2));
		sink.writeSamples(Arrays.copyOfRange(output, length / 2, length));
	}
}
