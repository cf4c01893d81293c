package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;

import java.util.Deque;

/**
 * Multichannel push host effect that pushes each channel through its own single-channel effect.
 * What the channels write is gathered, and written to the host's sink as far as every channel has
 * got.
 */
public class McPushFromScPush extends McFromScBase<IPushEffect, ISingleChanPushEffect> implements IPushEffect {

	@Override
	public Class<? extends IEffect> getInterface() {
		return IPushEffect.class;
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return mainEffect.canWriteFasterThanRead();
	}

	@Override
	public void process(float[][] input, int length, IMultiChanAudioSink sink) {
		for (int chan = 0; chan < nbChans; chan++) {
			effects.get(chan).process(input[chan], length, new ChanSink(chan));
		}
		synchronized (this) {
			int amount = Integer.MAX_VALUE;
			for (Deque<float[]> queue : pending) {
				amount = Math.min(amount, available(queue));
			}
			if (amount > 0) {
				float[][] output = new float[nbChans][amount];
				for (int chan = 0; chan < nbChans; chan++) {
					pop(pending.get(chan), output[chan]);
				}
				sink.writeSamples(output);
			}
		}
	}

	/**
	 * Collects what one channel's effect writes; it may be called from the effect's own threads.
	 */
	private class ChanSink implements ISingleChanAudioSink {
		private final int chan;

		ChanSink(int chan) {
			this.chan = chan;
		}

		@Override
		public void writeSamples(float[] samples) {
			synchronized (McPushFromScPush.this) {
				pending.get(chan).add(samples.clone());
			}
		}
	}
}
