/*
 * Runs an in-place multichannel effect as a host pull effect and acts as the audio source itself,
 * so it can pad input and skip output around the plugin's delays. startProcessing creates a
 * rebufferizer when chunk lengths differ or any latency exists. It then computes how many leading
 * output samples to discard and how many zeros to append once the source runs dry. process reads
 * the host's source through readSamples, runs the samples through process0 and reports the count
 * read.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

public class McPullFromMcEffect extends PluginToHostWrapper<IMultiChanEffect> implements IPullEffect, IMultiChanAudioSource {
	private McRebufferizer rebufferizer;
	private IMultiChanAudioSource curSource;
	private int maxChunkSize;
	private int headOutToSkip;
	private int tailInToPad;
	
	public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
		super.init(baseTarget, (IMultiChanEffect) processingTarget, IPullEffect.class, mtContext, properties);
	}
	
	public boolean canWriteFasterThanRead() {
		return false;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		
		if (needsRebuffering()) {
			maxChunkSize = getActualMaxChunkLength(info);
			rebufferizer = new McRebufferizer(info.getNumberOfChannels(),
					maxChunkSize,
					getActualChunkLength());
		}
		else {
			this.rebufferizer = null;
		}
		
		// Computed after rebufferizer is set because its latency is included. When rebufferizer is
		// null both latencies are zero, so the skip loop never needs maxChunkSize.
		headOutToSkip = getFullLatency(IoDirection.OUTPUT);
		tailInToPad = getFullLatency(IoDirection.INPUT);
	}

	protected boolean needsRebuffering() {
		if (super.needsRebuffering()) {
			return true;
		}
		else {
			// Any nonzero latency also forces rebuffering, which guarantees a rebufferizer and
			// maxChunkSize exist whenever process has head samples to skip.
			if (super.getLatency(IoDirection.INPUT) > 0 || super.getLatency(IoDirection.OUTPUT) > 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/** Total latency, including both captor rebufferizing latency and IEffect-s latencies */
	private int getFullLatency(IoDirection ioDirection) {
		if (rebufferizer == null) {
			return super.getLatency(ioDirection);
		}
		else {
			return super.getLatency(ioDirection) + rebufferizer.getLatency();
		}
	}

	public int process(IMultiChanAudioSource source, float[][] output) {
		beginIfWorth();
		
		curSource = source;
		
		// With headOutToSkip 3000 and maxChunkSize 1024, it reads and processes 1024, 1024, then
		// 952 samples into throwaway arrays before the real output.
		while (headOutToSkip > 0) {
			int amount = Math.min(headOutToSkip, maxChunkSize);
			float[][] temp = new float[output.length][amount];
			readSamples(temp);
			process0(temp);
			headOutToSkip -= amount;
		}
		
		int count = readSamples(output);
		process0(output);
		super.processed(count);
		return count;
	}
	
	/** Processes the given array in place, going through the rebufferizer if there is one */
	protected void process0(float[][] output) {
		if (rebufferizer != null) {
			rebufferizer.submitVariable(output);
			float[][] fixed = rebufferizer.retrieveFixed();
			while (fixed != null) {
				processingTarget.process(fixed);
				rebufferizer.submitFixed(fixed);
	
				fixed = rebufferizer.retrieveFixed();
			}
			
			rebufferizer.retrieveVariable(output);
		}
		else {
			processingTarget.process(output);
		}
	}

	public int readSamples(float[][] target) {
		int result = curSource.readSamples(target);
		
		// Asked for 512 when the source gives 100 and tailInToPad is 1000, it appends 412 zeros,
		// leaves 588 to pad and returns 512.
		if (result < target[0].length && tailInToPad > 0) {
			int amount = Math.min(target[0].length - result, tailInToPad);
			for (int i = 0; i < target.length; i++) {
				Arrays.fill(target[i], result, result + amount, 0.0f);
			}
			tailInToPad -= amount;
			result += amount;
		}
		
		return result;
	}

	public AudioFormat getAudioFormat() {
		// Both delegate to the source from the latest process call, so they need process to have
		// run first.
		return curSource.getAudioFormat();
	}

	public void close() {
		curSource.close();
	}

}
