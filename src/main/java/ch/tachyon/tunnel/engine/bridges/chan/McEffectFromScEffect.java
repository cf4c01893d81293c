/*
 * Runs an in-place single-channel effect on each channel: channel i's array goes to the i-th
 * effect. The latency reported is the main, first-channel effect's.
 */
package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;

/**
 * Multichannel in-place host effect that processes each channel with its own single-channel
 * effect.
 */
public class McEffectFromScEffect extends McFromScBase<ISimpleEffect, ISingleChanEffect> implements ISimpleEffect {

	@Override
	public Class<? extends IEffect> getInterface() {
		return ISimpleEffect.class;
	}

	@Override
	public int getLatency() {
		return mainEffect.getLatency();
	}

	@Override
	public void process(float[][] samples) {
		// The loop follows the array count, so effects must hold at least that many entries.
		for (int chan = 0; chan < samples.length; chan++) {
			effects.get(chan).process(samples[chan]);
		}
	}
}
