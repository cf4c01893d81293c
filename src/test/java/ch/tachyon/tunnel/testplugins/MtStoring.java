/*
 * Takes the storage from the processing info when processing starts. Each chunk then stores the
 * integers 0 to 99 in host-session scope, under keys built from the chunk's first sample and the
 * index.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.ScopeType;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

/** Stores 100 host-session keys for each chunk, named after its first sample, on any number of threads. */
@MultiThreading
public class MtStoring implements ISimpleEffect, IStartStop {
	private IStorage storage;

	@Override
	public void startProcessing(IProcessingInfo info) {
		// process depends on this field, so startProcessing must run first; otherwise the store
		// call throws NullPointerException.
		storage = info.getStorage();
	}

	@Override
	public void stopProcessing() {
	}

	@Override
	public void process(float[] samples) {
		for (int i = 0; i < 100; i++) {
			storage.store(key(samples[0], i), ScopeType.HOST_SESSION, i);
		}
	}

	/**
	 * For first sample 1.5 and index 7 the key is "MtStoring 1.5 7". A sample of 1 gives "1.0",
	 * because a float is turned into a string that way.
	 */
	public static String key(float firstSample, int index) {
		return "MtStoring " + firstSample + " " + index;
	}
}
