/*
 * Smooths a copy of the first length input frames, which leaves the host's array untouched,
 * carrying the last sample across calls. It then writes the whole copy to the sink at once.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.plugin.IPushEffect;

import java.util.Arrays;

/** {@link Smoother} as a push plugin. */
public class PushSmoother extends Smoother implements IPushEffect {
	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public void process(float[] input, int length, ISingleChanAudioSink sink) {
		float[] output = Arrays.copyOf(input, length);
		process(output, length);
		sink.writeSamples(output);
	}
}
