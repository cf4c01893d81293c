/*
 * Copies the first length frames of each input channel, so the host's arrays stay unchanged,
 * scales the copies by channel number, and pushes them to the sink in one write.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;

import java.util.Arrays;

/** {@link McScale} as a push plugin. */
public class McPushScale implements IMultiChanPushEffect {
	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public void process(float[][] input, int length, IMultiChanAudioSink sink) {
		float[][] output = new float[input.length][];
		for (int chan = 0; chan < input.length; chan++) {
			output[chan] = Arrays.copyOf(input[chan], length);
		}
		McScale.process(output, length);
		sink.writeSamples(output);
	}
}
