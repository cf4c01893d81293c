/*
 * On load it reads the host-session value "host", stores into plugin-session and host-session
 * scope, and tries channel-process scope. startProcessing stores a channel value and process data.
 * Each process call appends what it reads back from the channel scope, the process data and the
 * session scope to seen.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.ScopeType;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;

import java.util.ArrayList;
import java.util.List;

/** Stores values in each non-persistent scope as it loads and processes, and notes what it reads back. */
public class Storing implements ISimpleEffect, ILoadUnload, IStartStop {
	public final List<Object> seen = new ArrayList<Object>();
	public IStorage storage;

	@Override
	public void load(IProcessingInfo info) {
		storage = info.getStorage();
		// This read comes before the store below, so it sees only what an earlier instance left in
		// the host session.
		seen.add(storage.load("host", ScopeType.HOST_SESSION, Integer.class));
		storage.store("session", ScopeType.PLUGIN_SESSION, "kept");
		storage.store("host", ScopeType.HOST_SESSION, 7);
		try {
			// An IllegalStateException here is recorded as "no channel scope" instead of ending
			// load.
			storage.store("channel", ScopeType.CHANNEL_PROCESS, 1.0);
		} catch (IllegalStateException ex) {
			seen.add("no channel scope");
		}
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		info.getStorage().store("channel", ScopeType.CHANNEL_PROCESS, 2.0);
		info.getStorage().setProcessData("run");
	}

	@Override
	public void process(float[] samples) {
		// storage is set only in load, so load must run before process.
		seen.add(storage.load("channel", ScopeType.CHANNEL_PROCESS, Double.class));
		seen.add(storage.getProcessData(String.class));
		seen.add(storage.load("session", ScopeType.PLUGIN_SESSION, String.class));
	}

	@Override
	public void stopProcessing() {
	}

	@Override
	public void unload() {
	}
}
