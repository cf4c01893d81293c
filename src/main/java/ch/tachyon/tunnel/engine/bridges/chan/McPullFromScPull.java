package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Multichannel pull host effect that fills each channel with its own single-channel effect.
 * Each channel's effect reads from a source of its own; the host's source is read for all
 * channels at once, and what a channel has not read yet is kept for it.
 */
public class McPullFromScPull extends McFromScBase<IPullEffect, ISingleChanPullEffect> implements IPullEffect {
	private IMultiChanAudioSource curSource;
	private boolean eof;

	@Override
	public Class<? extends IEffect> getInterface() {
		return IPullEffect.class;
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return mainEffect.canWriteFasterThanRead();
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		eof = false;
		super.startProcessing(info);
	}

	/**
	 * @return The number of frames that every channel has written
	 */
	@Override
	public int process(IMultiChanAudioSource source, float[][] output) {
		synchronized (this) {
			curSource = source;
		}
		int result = Integer.MAX_VALUE;
		for (int chan = 0; chan < nbChans; chan++) {
			result = Math.min(result, effects.get(chan).process(new ChanSource(chan), output[chan]));
		}
		return result;
	}

	/**
	 * One channel of the host's source; it may be read from the channel effect's own thread.
	 */
	private class ChanSource implements ISingleChanAudioSource {
		private final int chan;

		ChanSource(int chan) {
			this.chan = chan;
		}

		@Override
		public int readSamples(float[] target) {
			synchronized (McPullFromScPull.this) {
				while (!eof && available(pending.get(chan)) < target.length) {
					float[][] buffer = new float[nbChans][target.length];
					int count = curSource.readSamples(buffer);
					eof = count < target.length;
					for (int c = 0; c < nbChans; c++) {
						pending.get(c).add(Arrays.copyOf(buffer[c], count));
					}
				}
				return pop(pending.get(chan), target);
			}
		}

		@Override
		public AudioFormat getAudioFormat() {
			AudioFormat format = curSource.getAudioFormat();
			return new AudioFormat(format.getEncoding(), format.getSampleRate(), format.getSampleSizeInBits(), 1,
					format.getFrameSize() / format.getChannels(), format.getFrameRate(), format.isBigEndian());
		}

		@Override
		public void close() {
		}
	}
}
