package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;

import java.util.Arrays;

/**
 * Presents a single-channel in-place plugin as a push plugin: each chunk is processed in place
 * and its first length samples are written to the sink.
 */
public class BridgeScSimpleAsPush extends BridgeSimpleBase<ISimpleEffect> implements IPushEffect {

	public BridgeScSimpleAsPush(ISimpleEffect target) {
		super(target);
	}

	@Override
	protected BridgeSimpleBase<ISimpleEffect> newBridge(ISimpleEffect target) {
		return new BridgeScSimpleAsPush(target);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return false;
	}

	@Override
	public void process(float[] input, int length, ISingleChanAudioSink sink) {
		// The part past length is zeroed so that the plugin does not see stale samples there.
		Arrays.fill(input, length, input.length, 0f);
		target.process(input);
		if (length > 0) {
			sink.writeSamples(Arrays.copyOf(input, length));
		}
	}
}
