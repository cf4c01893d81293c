package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;

import java.util.Arrays;

/**
 * Presents a multichannel in-place plugin as a pull plugin: each buffer is read from the source
 * and processed in place.
 */
public class BridgeMcSimpleAsPull extends BridgeSimpleBase<IMultiChanEffect> implements IMultiChanPullEffect {

	public BridgeMcSimpleAsPull(IMultiChanEffect target) {
		super(target);
	}

	@Override
	protected BridgeSimpleBase<IMultiChanEffect> newBridge(IMultiChanEffect target) {
		return new BridgeMcSimpleAsPull(target);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return false;
	}

	@Override
	public int process(IMultiChanAudioSource source, float[][] buffer) {
		int count = source.readSamples(buffer);
		for (float[] channel : buffer) {
			// A short read leaves zeros after the samples read, so the plugin does not see stale ones.
			Arrays.fill(channel, count, channel.length, 0f);
		}
		target.process(buffer);
		return count;
	}
}
