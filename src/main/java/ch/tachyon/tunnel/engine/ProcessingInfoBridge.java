/*
 * Presents a host-side processing info as the plugin-side one. Channel, rate, quantization and
 * length queries go to the wrapped target, and storage and a threading context come from the
 * constructor. Chunk-length negotiation is rewritten so the plugin's length accounts for timeLocal
 * samples of history. The plugin length is shrunk before it reaches the host, and the host's
 * answer is grown back using the addedLength recorded by that shrink. So adaptPluginLength must
 * run before adaptHostLength for a round trip to match.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.bridges.chan.IChanPartInfo;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.BitSet;

public class ProcessingInfoBridge implements IProcessingInfo, IChanPartInfo {

	private final ch.tachyon.tunnel.host.IProcessingInfo target;
	private final IStorage storage;
	private final IMtContext mtContext;
	
	
	private int timeLocal;
	/**
	 * Set by adaptPluginLength and read back by adaptHostLength; pluginLength and hostLength only
	 * keep the last inputs for their getters.
	 */
	private int addedLength;
	private int pluginLength;
	private int hostLength;
	
	/**
	 * Leaves storage and mtContext null, so getStorage and getMtContext return null on bridges
	 * built this way.
	 */
	public ProcessingInfoBridge(ch.tachyon.tunnel.host.IProcessingInfo target) {
		this(target, null, null);
	}

	public ProcessingInfoBridge(ch.tachyon.tunnel.host.IProcessingInfo target, IStorage storage, IMtContext mtContext) {
		this.target = target;
		this.storage = storage;
		this.mtContext = mtContext;
	}
	
	public int getTimeLocal() {
		return timeLocal;
	}

	public void setTimeLocal(int historySize) {
		this.timeLocal = historySize;
	}

	public int getNumberOfChannels() {
		return target.getNumberOfChannels();
	}

	public BitSet getChannels() {
		return target.getChannels();
	}

	public float getSampleRate() {
		return target.getSampleRate();
	}

	public int getQuantization() {
		return target.getQuantization();
	}

	public int getMaxChunkLength(int pluginOptimalChunkLength) {
		return adaptHostLength(target.getMaxChunkLength(adaptPluginLength(pluginOptimalChunkLength)));
	}

	public int getHostPreferredChunkLength() {
		return adaptHostLength(target.getHostPreferredChunkLength());
	}

	public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
		return adaptHostLength(target.negociateFixedChunkLength(adaptPluginLength(pluginOptimalChunkLength)));
	}

	public long getLength() {
		return target.getLength();		
	}

	public IStorage getStorage() {
		return storage;
	}

	/**
	 * When the target is not channel-part info, the whole channel set counts as one part: index 0
	 * and a total equal to the full channel count.
	 */
	public int getChanIndex() {
		if (target instanceof IChanPartInfo) {
			return ((IChanPartInfo) target).getChanIndex();
		}
		else {
			return 0;
		}
	}

	public int getTotalNbChannels() {
		if (target instanceof IChanPartInfo) {
			return ((IChanPartInfo) target).getTotalNbChannels();
		}
		else {
			return target.getNumberOfChannels();
		}
	}

	int adaptPluginLength(int pluginLength) {
		this.pluginLength = pluginLength;
		// LENGTH_UNKNOWN is a special value that means that there are no specific preferences.
		if (pluginLength < 0) {
			return ProcessingInfo.LENGTH_UNKNOWN;
		}
		else {
			// addedLength is timeLocal rounded down to a multiple of pluginLength. With
			// pluginLength 1024 and timeLocal 1500 it is 1024, so the result is 1024+1024-1500 =
			// 548, that is pluginLength minus timeLocal mod pluginLength.
			addedLength = timeLocal / pluginLength * pluginLength;
			int result = pluginLength + addedLength - timeLocal;
			assert result > 0;
			return result;
		}
	}
	
	int adaptHostLength(int hostLength) {
		this.hostLength = hostLength;
		// LENGTH_UNKNOWN is a special value that means that there are no specific restrictions.
		if (hostLength < 0) {
			return ProcessingInfo.LENGTH_UNKNOWN;
		}
		else {
			// Reverses the shrink: a host answer of 548 with timeLocal 1500 and addedLength 1024
			// gives 1024 again. addedLength is whatever the last adaptPluginLength call left, or 0
			// if it was never called.
			int result = hostLength + timeLocal - addedLength;
			assert result > 0;
			return result;
		}
	}

	public int getAddedLength() {
		return addedLength;
	}

	public int getPluginLength() {
		return pluginLength;
	}

	public int getHostLength() {
		return hostLength;
	}

	public IMtContext getMtContext() {
		return mtContext;
	}

}
