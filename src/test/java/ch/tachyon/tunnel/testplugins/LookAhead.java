package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;

/**
 * A push plugin of one channel or several, in chunks of 40: out[k] = in[k - 3] + in[k] / 2, with
 * a latency of 3, so that each output sample also reads the input 3 samples after it.
 */
public class LookAhead implements IMultiChanPushEffect, IPushEffect, IFixedChunkLength, ILatency {
	public static final int LATENCY = 3;
	private float[][] previous;

	@Override
	public int getFixedChunkLength() {
		return 40;
	}

	@Override
	public int getLatency(IoDirection dir) {
		return LATENCY;
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public void process(float[] input, int length, ISingleChanAudioSink sink) {
		sink.writeSamples(process(new float[][] { input }, length)[0]);
	}

	@Override
	public void process(float[][] input, int length, IMultiChanAudioSink sink) {
		sink.writeSamples(process(input, length));
	}

	private float[][] process(float[][] input, int length) {
		if (previous == null) {
			previous = new float[input.length][LATENCY];
		}
		float[][] output = new float[input.length][length];
		for (int chan = 0; chan < input.length; chan++) {
			for (int i = 0; i < length; i++) {
				output[chan][i] = previous[chan][0] + input[chan][i] / 2;
				System.arraycopy(previous[chan], 1, previous[chan], 0, LATENCY - 1);
				previous[chan][LATENCY - 1] = input[chan][i];
			}
		}
		return output;
	}

	/** What a host gets for a whole stream, the latency taken away: in[i] + in[i + 3] / 2. */
	public static float[] expected(float[] input) {
		float[] result = input.clone();
		for (int i = 0; i + LATENCY < input.length; i++) {
			result[i] += input[i + LATENCY] / 2;
		}
		return result;
	}
}
