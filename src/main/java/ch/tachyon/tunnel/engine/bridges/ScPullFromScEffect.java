/*
 * Lets a host pull processed audio from an in-place single-channel effect plugin. Each process()
 * call reads input from the host's source into the output array through readSamples(), which pads
 * zeros for input latency once the source runs short. It then processes that array in place,
 * through a Rebufferizer whenever chunk length or any latency requires it. On the first call,
 * output latency plus the rebufferizer's delay is consumed by reading and processing throwaway
 * blocks, so the first output the host receives is aligned with its input.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Single-channel simple effect plugin to single-channel pull host wrapper. Takes care of (optional) rebufferization,
 * chunk size, latencies, and (optional) multithreading
 */
public class ScPullFromScEffect extends PluginToHostWrapper<ISimpleEffect> implements
	ISingleChanPullEffect, ISingleChanAudioSource {

    private Rebufferizer rebufferizer = null;

    private ISingleChanAudioSource curSource;

    private int maxChunkSize, headOutToSkip, tailInToPad;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext,
	    Properties properties) {
	super.init(baseTarget, (ISimpleEffect) processingTarget,
		ISingleChanPullEffect.class, mtContext, properties);
    }

    @Override
    public boolean canWriteFasterThanRead() {
	return false;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
	super.startProcessing(info);
	maxChunkSize = getActualMaxChunkLength(info);
	if (needsRebuffering()) {
	    rebufferizer = new Rebufferizer(maxChunkSize, getActualChunkLength());
	} else {
	    rebufferizer = null;
	}

	// Computed after the rebufferizer is chosen, since getFullLatency() adds its delay only when
	// it exists.
	headOutToSkip = getFullLatency(IoDirection.OUTPUT);
	tailInToPad = getFullLatency(IoDirection.INPUT);
    }

    /**
     * Any input or output latency also turns rebuffering on, so getFullLatency() then adds the
     * rebufferizer delay.
     */
    @Override
    protected boolean needsRebuffering() {
	if (super.needsRebuffering()) {
	    return true;
	}
	if (super.getLatency(IoDirection.INPUT) > 0
		|| super.getLatency(IoDirection.OUTPUT) > 0) {
	    return true;
	}
	return false;
    }

    private int getFullLatency(IoDirection ioDirection) {
	if (rebufferizer == null) {
	    return super.getLatency(ioDirection);
	} else {
	    return super.getLatency(ioDirection) + rebufferizer.getLatency();
	}
    }

    @Override
    public int process(ISingleChanAudioSource source, float[] output) {

	beginIfWorth();

	if (output.length > maxChunkSize) {
	    throw new IllegalArgumentException(
		    "Host error: the given array length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
	}

	curSource = source;

	// Example: 1500 frames to skip with a maximum chunk of 1024 are consumed as a 1024-frame block
	// and then a 476-frame block.
	while (headOutToSkip > 0) {//TODO remove all input latency ?
	    final int amount = Math.min(headOutToSkip, maxChunkSize);
	    final float[] temp = new float[amount];
	    readSamples(temp);
	    process0(temp);
	    headOutToSkip -= amount;
	}

	final int count = readSamples(output);
	process0(output);
	assert isSane(output, false);

	// The count includes zero frames padded for input latency.
	super.processed(count);
	return count;
    }

    protected void process0(float[] output) {
	if (rebufferizer != null) {
	    rebufferizer.submitVariable(output);
	    float[] fixed = rebufferizer.retrieveFixed();
	    while (fixed != null) {
		processingTarget.process(fixed);
		rebufferizer.submitFixed(fixed);
		fixed = rebufferizer.retrieveFixed();
	    }

	    rebufferizer.retrieveVariable(output);
	} else {
	    processingTarget.process(output);
	}
    }

    @Override
    public int readSamples(float[] target) {
	int result = curSource.readSamples(target);
	// Example: a 512-frame target, 200 frames from the source and 1000 frames left to pad give
	// zeros at 200..511, 688 left to pad and a result of 512.
	if (result < target.length && tailInToPad > 0) {
	    final int amount = Math.min(target.length - result, tailInToPad);
	    Arrays.fill(target, result, result + amount, 0);
	    tailInToPad -= amount;
	    result += amount;
	}

	assert isSane(target, true);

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
