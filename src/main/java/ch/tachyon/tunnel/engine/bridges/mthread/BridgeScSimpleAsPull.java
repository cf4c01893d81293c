package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;

import java.util.Arrays;

/**
 * Presents a single-channel in-place plugin as a pull plugin: each buffer is read from the
 * source and processed in place.
 */
public class BridgeScSimpleAsPull extends BridgeSimpleBase<ISimpleEffect> implements IPullEffect {

	public BridgeScSimpleAsPull(ISimpleEffect target) {
		super(target);
	}

	@Override
	protected BridgeSimpleBase<ISimpleEffect> newBridge(ISimpleEffect target) {
		return new BridgeScSimpleAsPull(target);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return false;
	}

	@Override
	public int process(ISingleChanAudioSource source, float[] buffer) {
		int count = source.readSamples(buffer);
		// A short read leaves zeros after the samples read, so the plugin does not see stale ones.
		Arrays.fill(buffer, count, buffer.length, 0f);
		target.process(buffer);
		return count;
	}
}
