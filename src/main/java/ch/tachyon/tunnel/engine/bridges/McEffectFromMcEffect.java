/*
 * Runs a multichannel in-place effect plugin as a host simple effect. startProcessing decides
 * whether a McRebufferizer must sit between the host's variable chunks and the plugin's chunk
 * length. process feeds host samples through it, and getLatency adds the delay it introduces.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Properties;

public class McEffectFromMcEffect extends PluginToHostWrapper<IMultiChanEffect> implements ISimpleEffect {
	private McRebufferizer rebufferizer = null;
	
	public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
		super.init(baseTarget, (IMultiChanEffect) processingTarget, ISimpleEffect.class, mtContext, properties);
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		
		// Sized from the channel count, the host's maximum chunk and the plugin's chunk length.
		// Any rebufferizer from a previous run is replaced or dropped.
		if (super.needsRebuffering(false)) {
			rebufferizer = new McRebufferizer(info.getNumberOfChannels(),
					getActualMaxChunkLength(info),
					getActualChunkLength());
		}
		else {
			rebufferizer = null;
		}
	}
	
	@Override
	public int getLatency() {
		if (rebufferizer == null) {
			return super.getLatency(IoDirection.OUTPUT);
		}
		else {
			return super.getLatency(IoDirection.OUTPUT) + rebufferizer.getLatency();
		}
	}

	public void process(float[][] samples) {
		beginIfWorth();
		
		if (rebufferizer != null) {
			rebufferizer.submitVariable(samples);
			
			float[][] fixed = rebufferizer.retrieveFixed();
			// Each full fixed chunk is processed in place and handed back until retrieveFixed
			// returns null; retrieveVariable then overwrites samples with the same number of
			// delayed output samples.
			while (fixed != null) {
				processingTarget.process(fixed);
				rebufferizer.submitFixed(fixed);
				
				fixed = rebufferizer.retrieveFixed();
			}
			
			rebufferizer.retrieveVariable(samples);
		}
		else {
			processingTarget.process(samples);
		}
		
		// Progress is counted from the first channel's length, so samples needs at least one
		// channel.
		super.processed(samples[0].length);
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		this.rebufferizer = null;
	}
	
}
