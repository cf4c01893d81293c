/*
 * Runs a single-channel in-place effect plugin for a host that hands over arrays to be processed
 * in place. Each process() call wraps the host array. When the plugin needs another chunk length,
 * a Rebufferizer cuts the data into fixed chunks, lets the plugin process each, and collects the
 * results back into the host array.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Properties;

/**
 * Single-channel simple effect plugin to effect host wrapper. Takes care of rebufferization, chunk size, latencies.
 * Multithreading is not relevant here as the task is stricly synchronous.
 */
public class ScEffectFromScEffect extends PluginToHostWrapper<ISimpleEffect> implements
	ISingleChanEffect {

    private Rebufferizer rebufferizer = null;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget,
	    IMtContext mtContext, Properties properties) {
	super.init(baseTarget, (ISimpleEffect) processingTarget,
		ISingleChanEffect.class, mtContext, properties);
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
	super.startProcessing(info);

	if (super.needsRebuffering(false)) {
	    rebufferizer = new Rebufferizer(getActualMaxChunkLength(info),
		    getActualChunkLength());
	} else {
	    rebufferizer = null;
	}
    }

    /**
     * The rebufferizer adds its own delay to the plugin's output latency, so the host must
     * compensate for both.
     */
    @Override
    public int getLatency() {
	if (rebufferizer == null) {
	    return super.getLatency(IoDirection.OUTPUT);
	} else {
	    return super.getLatency(IoDirection.OUTPUT) + rebufferizer.getLatency();
	}
    }

    @Override
    public void process(float[] samples0) {
	assert super.isSane(samples0, true);

	beginIfWorth();

	float[] samples = wrapInput(samples0);

	if (rebufferizer != null) {
	    rebufferizer.submitVariable(samples);
	    float[] fixed = rebufferizer.retrieveFixed();
	    while (fixed != null) {
		processingTarget.process(fixed);
		rebufferizer.submitFixed(fixed);
		fixed = rebufferizer.retrieveFixed();
	    }

	    // Fills the host-sized array with processed data collected from the fixed chunks, which
	    // lags the input by the rebufferizer latency.
	    rebufferizer.retrieveVariable(samples);

	} else {
	    processingTarget.process(samples);
	}

	assert super.isSane(samples, false);
	// Writes the result back into the array the host passed in.
	super.unwrapInput(samples, samples0);
	super.processed(samples0.length);
    }

    @Override
    public void stopProcessing() {
	super.stopProcessing();
	rebufferizer = null;
    }
}
