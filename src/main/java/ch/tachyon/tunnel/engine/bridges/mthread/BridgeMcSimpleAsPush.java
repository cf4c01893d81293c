package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;

import java.util.Arrays;

/**
 * Presents a multichannel in-place plugin as a push plugin: each chunk is processed in place and
 * the first length samples of every channel are written to the sink.
 */
public class BridgeMcSimpleAsPush extends BridgeSimpleBase<IMultiChanEffect> implements IMultiChanPushEffect {

	public BridgeMcSimpleAsPush(IMultiChanEffect target) {
		super(target);
	}

	@Override
	protected BridgeSimpleBase<IMultiChanEffect> newBridge(IMultiChanEffect target) {
		return new BridgeMcSimpleAsPush(target);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return false;
	}

	@Override
	public void process(float[][] input, int length, IMultiChanAudioSink sink) {
		for (int chan = 0; chan < input.length; chan++) {
			// The part past length is zeroed so that the plugin does not see stale samples there.
			Arrays.fill(input[chan], length, input[chan].length, 0f);
		}
		target.process(input);
		if (length > 0) {
			float[][] output = new float[input.length][];
			for (int chan = 0; chan < input.length; chan++) {
				output[chan] = Arrays.copyOf(input[chan], length);
			}
			sink.writeSamples(output);
		}
	}
}
