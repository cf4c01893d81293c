/*
 * Runs a multichannel pull plugin as a host pull effect, standing between it and the host's source
 * to zero-pad input at the end and drop output delay at the start. When rebuffering is needed or
 * output latency exists, an adapter pulls a fixed-size buffer from the plugin and serves the
 * host's requested length from it. Progress is reported in readSamples, as the plugin consumes
 * input, not in process.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

public class McPullFromMcPull extends PluginToHostWrapper<IMultiChanPullEffect> implements IPullEffect, IMultiChanAudioSource {
	private IMultiChanPullEffect wrappedTarget;
	private IMultiChanAudioSource curSource;
	private int headOutToSkip;
	private int tailInToPad;
	private int maxOutputLength;
	
	public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
		super.init(baseTarget, (IMultiChanPullEffect) processingTarget, IPullEffect.class, mtContext, properties);
	}

	private int getChunkLength(IProcessingInfo info) {
		int result;
		
		// Prefers the plugin's chunk length, then the host's, and falls back to DEFAULT_CHUNK_LENGTH
		// when neither is positive.
		result = getPreferredChunkLength();
		if (result > 0) {
			return result;
		}
		
		result = info.getHostPreferredChunkLength();
		if (result > 0) {
			return result;
		}
		
		return DEFAULT_CHUNK_LENGTH;
	}
	
	@Override
	public void startProcessing(final IProcessingInfo info) {
		super.startProcessing(info);
		
		headOutToSkip = super.getLatency(IoDirection.OUTPUT);
		tailInToPad = super.getLatency(IoDirection.INPUT);
		maxOutputLength = getActualMaxChunkLength(info);
		
		if (!super.needsRebuffering() && headOutToSkip <= 0) {
			wrappedTarget = processingTarget;
		}
		else {
			wrappedTarget = new IMultiChanPullEffect() {
				private final float[][] buffer = new float[info.getNumberOfChannels()][getChunkLength(info)];
				// Starting at the buffer's end makes the first process call fill the buffer before
				// copying.
				private int bufferIndex = buffer[0].length;
				private int bufferAvailable;
				
				public int process(IMultiChanAudioSource source, float[][] output) {
					int outIndex = 0;
					int result = 0;
					while (outIndex < output[0].length) {
						if (bufferIndex >= buffer[0].length) {
							bufferAvailable = processingTarget.process(source, buffer);
							bufferIndex = 0;
						}
						
						int amount = Math.min(output[0].length - outIndex, buffer[0].length - bufferIndex);
						for (int chan = 0; chan < output.length; chan++) {
							System.arraycopy(buffer[chan], bufferIndex, output[chan], outIndex, amount);
						}
						// Only copied samples the plugin really produced are counted. With a 1024
						// buffer holding 600 valid samples and 512 requested, the first call
						// returns 512; the next copies from index 512 but counts only 88.
						result += Math.max(0, Math.min(amount, bufferAvailable - bufferIndex));
						outIndex += amount;
						bufferIndex += amount;
					}
					
					return result;
				}

				public boolean canWriteFasterThanRead() {
					return processingTarget.canWriteFasterThanRead();
				}};
		}
	}

	public boolean canWriteFasterThanRead() {
		return processingTarget.canWriteFasterThanRead();
	}
	
	public int process(IMultiChanAudioSource source, float[][] output) {
		beginIfWorth();
		
		// maxOutputLength was fixed by startProcessing, and longer host arrays are rejected before
		// any reading.
		if (output[0].length > maxOutputLength) {
			throw new IllegalArgumentException("Host error: the given array length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
		}
		
		curSource = source;

		if (headOutToSkip > 0) {
			// The whole output latency is discarded in one pull of headOutToSkip samples before
			// the first real output; later calls skip nothing.
			float[][] temp = new float[output.length][headOutToSkip];
			wrappedTarget.process(this, temp);
			headOutToSkip = 0;
		}

		// The plugin pulls from this object, so its reads go through readSamples and get the tail
		// padding.
		int result = wrappedTarget.process(this, output);
		assert isSane(output, false);
		return result;
	}

	public int readSamples(float[][] target) {
		int result = curSource.readSamples(target);
		
		// Once the source returns short, up to tailInToPad zeros extend the read to flush the
		// plugin's input delay; when it reaches 0, short reads stay short.
		if (result < target[0].length && tailInToPad > 0) {
			int amount = Math.min(target[0].length - result, tailInToPad);
			for (int chan = 0; chan < target.length; chan++) {
				Arrays.fill(target[chan], result, result + amount, 0.0f);
			}
			tailInToPad -= amount;
			result += amount;
		}
		
		assert isSane(target, true);
		super.processed(result);
		return result;
	}

	public AudioFormat getAudioFormat() {
		return curSource.getAudioFormat();
	}

	public void close() {
		curSource.close();
	}

}
