/*
 * Lets a host pull output from a single-channel pull effect plugin, which itself pulls its input
 * from this object. readSamples() forwards to the host's source, pads zeros for input latency once
 * the source runs short, and reports the frames read. When the plugin wants its own chunk length
 * or has output latency, startProcessing() wraps it in an adapter that always calls it with a
 * buffer of one fixed length and serves the host's arrays from that buffer. The first process()
 * call then pulls and discards output-latency frames.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Single-channel pull effect plugin to single-channel pull host wrapper. Takes care of chunk size, latencies, and
 * (optional) multithreading.
 */
public class ScPullFromScPull extends PluginToHostWrapper<IPullEffect> implements
	ISingleChanPullEffect, ISingleChanAudioSource {

    private IPullEffect wrappedTarget;

    private ISingleChanAudioSource curSource;

    private int headOutToSkip, tailInToPad;

    private int maxOutputLength;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget,
	    IMtContext mtContext, Properties properties) {
	super.init(baseTarget, (IPullEffect) processingTarget,
		ISingleChanPullEffect.class, mtContext, properties);
    }

    /**
     * Chunk length for the adapter buffer: the plugin's preference, else the host's, else
     * DEFAULT_CHUNK_LENGTH; values of zero or below count as no preference.
     */
    private int getChunkLength(final IProcessingInfo info) {
	int result = getPreferredChunkLength();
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

	if (super.needsRebuffering() || headOutToSkip > 0) {

	    wrappedTarget = new IPullEffect() {

		private final float[] buffer;
		private int bufferIndex, bufferAvailable;
		{
		    this.buffer = new float[getChunkLength(info)];
		    // Starting at the end marks the buffer empty, so the first process() call fills it.
		    this.bufferIndex = this.buffer.length;
		}

		@Override
		public int process(ISingleChanAudioSource source, float[] output) {
		    int outIndex = 0;
		    int result = 0;
		    while (outIndex < output.length) {
			if (this.bufferIndex >= this.buffer.length) {
			    this.bufferAvailable = processingTarget.process(source, this.buffer);
			    this.bufferIndex = 0;
			}
			final int amount = Math.min(output.length - outIndex,
				this.buffer.length - this.bufferIndex);
			System.arraycopy(this.buffer, this.bufferIndex, output, outIndex, amount);
			// Only frames below bufferAvailable count as valid output. Example: with 100 valid
			// frames in the buffer, bufferIndex 80 and a 50-frame copy, 20 are counted.
			result += Math.max(0, Math.min(amount, this.bufferAvailable
				- this.bufferIndex));
			outIndex += amount;
			this.bufferIndex += amount;
		    }
		    return result;
		}

		@Override
		public boolean canWriteFasterThanRead() {
		    return processingTarget.canWriteFasterThanRead();
		}

	    };

	} else {
	    // Without rebuffering or output latency, host arrays go straight to the plugin.
	    wrappedTarget = processingTarget;
	}
    }

    @Override
    public boolean canWriteFasterThanRead() {
	return processingTarget.canWriteFasterThanRead();
    }

    @Override
    public int process(ISingleChanAudioSource source, float[] output) {

	beginIfWorth();

	if (output.length > maxOutputLength) {
	    throw new IllegalArgumentException(
		    "Host error: the given array length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
	}

	curSource = source;

	// Done once, on the first call: the discarded frames are the plugin's output latency.
	if (this.headOutToSkip > 0) {
	    float[] temp = new float[headOutToSkip];
	    wrappedTarget.process(this, temp);
	    headOutToSkip = 0;
	}

	// TODO ensure nb available samples < remaining latency[in]
	int result = wrappedTarget.process(this, output);

	assert isSane(output, false);
	return result;
    }

    @Override
    public void stopProcessing() {
	super.stopProcessing();
	curSource = null;
	wrappedTarget = null;
    }

    @Override
    public int readSamples(float[] target) {
	int result = curSource.readSamples(target);
	if (result < target.length && this.tailInToPad > 0) {
	    final int amount = Math.min(target.length - result, this.tailInToPad);
	    Arrays.fill(target, result, result + amount, 0);
	    this.tailInToPad -= amount;
	    result += amount;
	}

	assert isSane(target, true);

	// Frames are counted as the plugin reads them, padding included, not as output reaches the
	// host.
	super.processed(result);

	return result;
    }

    @Override
    public AudioFormat getAudioFormat() {
	return ProcessingInfo.toAudioFormat(super.getHostInfo());
    }

    @Override
    public void close() {
	curSource.close();
    }
}
