/*
 * Adapts a multichannel push effect plugin to the host's push effect interface. The host feeds
 * blocks to process(), which either passes them straight to the plugin or regroups them through a
 * McRebufferizer into fixed-size chunks. The plugin hands its output back through writeSamples(),
 * which drops the first output-latency frames and forwards the rest to the sink given in the
 * latest process() call. A block whose length is shorter than its arrays marks the end. The input
 * is then padded with zeros to cover input latency and queued samples, and no further process()
 * call is accepted until startProcessing() runs again.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Multichannel push effect plugin to push effect host wrapper. Takes care of (optional) re-bufferization, mt,
 * latencies.
 */
public class McPushFromMcPush extends PluginToHostWrapper<IMultiChanPushEffect> implements IPushEffect,
	IMultiChanAudioSink {

    /**
     * Sink of the most recent process() call; writeSamples() and close() forward to it, and it is
     * null before the first process() call and after stopProcessing().
     */
    private IMultiChanAudioSink curSink;

    private McRebufferizer rebufferizer = null;

    /**
     * queued counts frames submitted to the rebufferizer but not yet taken out as fixed chunks;
     * headOutToSkip counts output frames still to drop for output latency; tailInToPad counts zero
     * frames still to feed for input latency.
     */
    private int queued, headOutToSkip, tailInToPad;

    private int maxInputLength;

    private boolean lastChunkReceived;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget,
	    IMtContext mtContext, Properties properties) {
	super.init(baseTarget, (IMultiChanPushEffect) processingTarget,
		IPushEffect.class, mtContext, properties);
    }

    @Override
    public boolean canWriteFasterThanRead() {
	return processingTarget.canWriteFasterThanRead();
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
	super.startProcessing(info);

	headOutToSkip = super.getLatency(IoDirection.OUTPUT);

	tailInToPad = super.getLatency(IoDirection.INPUT);

	info.negociateFixedChunkLength(getActualChunkLength());
	maxInputLength = getActualMaxChunkLength(info);
	if (super.needsRebuffering()) {
	    rebufferizer = new McRebufferizer(info.getNumberOfChannels(), maxInputLength,
		    getActualChunkLength());
	} else {
	    rebufferizer = null;
	}

	queued = 0;

	lastChunkReceived = false;
    }

    @Override
    public void process(float[][] input, int length, IMultiChanAudioSink sink) {
	beginIfWorth();

	final int nbChans = input.length;
	final int nbSamples = input[0].length;
	for (int c = 0; c < nbChans; c++) {
	    assert super.isSane(input[c], true);
	}

	if (length > maxInputLength) {
	    throw new IllegalArgumentException(
		    "Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
	}

	if (lastChunkReceived) {
	    throw new IllegalArgumentException(
		    "process() was already invoked with a length less than the array length, meaning that it was the last block. No further call to process() shall be done. Perhaps you mean to invoke stopProcessing() and startProcessing() to start a new audio chunk");
	}

	this.curSink = sink;
	// The last block below counts length down, so the frames to report are kept here.
	final int nbFrames = length;

	// A length shorter than the arrays marks the last block. Example without a rebufferizer:
	// length 300, tailInToPad 256, queued 0 and arrays of 512 give remaining 556; the first pass
	// sends 512 frames (300 real, 212 zeros), the second sends 44 zeros, and since 44 < 512 that
	// call itself signals the end.
	if (length != nbSamples) {
	    lastChunkReceived = true;
	    // last block of input. Pad input while there is remaining samples to output
	    int remaining = length + tailInToPad + queued;

	    boolean lastSent = false;
	    while (remaining > 0) {
		for (int c = 0; c < nbChans; c++) {
		    Arrays.fill(input[c], length, nbSamples, 0);
		}
		if (rebufferizer == null) {
		    input = super.wrapInput(input);
		    int amount = Math.min(remaining, nbSamples);
		    if (amount < nbSamples) {
			lastSent = true;
		    }
		    processingTarget.process(input, amount, this);
		    length = Math.max(0, length - amount);
		    remaining -= amount;
		} else {
		    rebufferizer.submitVariable(input);
		    // The real samples are submitted once: later passes submit zeros only.
		    length = 0;
		    final int fixedLength = rebufferizer.getTargetSize();
		    float[][] fixed = rebufferizer.retrieveFixed();
		    while (fixed != null && remaining > 0) {
			fixed = super.wrapInput(fixed);
			final int amount = Math.min(remaining, fixedLength);
			if (amount < fixedLength) {
			    lastSent = true;
			}
			processingTarget.process(fixed, amount, this);
			fixed = rebufferizer.retrieveFixed();
			remaining -= amount;
		    }
		}
	    }

	    // If every chunk sent had full length, a zero-length call follows so the plugin still
	    // receives a block shorter than its array.
	    if (!lastSent) {
		final float rebuf[][];
		if (rebufferizer != null) {
		    rebuf = new float[nbChans][rebufferizer.getTargetSize()];
		} else {
		    rebuf = new float[nbChans][nbSamples];
		}
		processingTarget.process(rebuf, 0, this);
	    }

	    tailInToPad = 0;

	} else {
	    if (rebufferizer != null) {
		rebufferizer.submitVariable(input);
		queued += length;

		float[][] fixed = rebufferizer.retrieveFixed();
		while (fixed != null) {
		    // The fixed chunk leaves the queue, so queued keeps the count that the last block must
		    // still flush.
		    queued -= fixed[0].length;
		    fixed = super.wrapInput(fixed);
		    processingTarget.process(fixed, rebufferizer.getTargetSize(),
			    this);
		    fixed = rebufferizer.retrieveFixed();
		}

	    } else {
		input = super.wrapInput(input);
		processingTarget.process(input, length, this);
	    }
	}

	// Reports the frames the host supplied, not the padding added after them.
	super.processed(nbFrames);
    }

    @Override
    public void stopProcessing() {
	super.stopProcessing();
	curSink = null;
    }

    @Override
    public void writeSamples(float[][] samples) {
	final int nbChans = samples.length;
	final int amount = samples[0].length;

	for (int c = 0; c < nbChans; c++) {
	    assert super.isSane(samples[c], false);
	}

	// Example: with 100 frames to skip, a 64-frame write is dropped whole, leaving 36; the next
	// 64-frame write forwards only its last 28 frames.
	if (headOutToSkip >= amount) {
	    headOutToSkip -= amount;

	} else if (headOutToSkip > 0) {
	    final float[][] head = new float[nbChans][amount - headOutToSkip];
	    for (int c = 0; c < nbChans; c++) {
		System.arraycopy(samples[c], headOutToSkip, head[c], 0,
			head[c].length);
	    }
	    curSink.writeSamples(head);
	    headOutToSkip = 0;

	} else {
	    curSink.writeSamples(samples);
	}
    }

    @Override
    public void close() {
	curSink.close();
    }
}
