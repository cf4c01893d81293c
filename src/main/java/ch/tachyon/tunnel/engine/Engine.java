/*
 * Serves as the engine entry point: each loadPluginBundle call creates a new bundle from a jar
 * file or URL, while static plugins are looked up through PluginsImpl with one multithreading
 * context that lives as long as this engine. Every getStorage call returns the same storage
 * instance.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.storage.StorageImpl;
import ch.tachyon.tunnel.host.IEngine;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.File;
import java.net.URL;

/**
 * Implementation of the {@link IEngine} interface.
 * 
 */
public class Engine implements IEngine {
	
	/**
	 * Shared by all static plugins from getStaticPlugin and also returned by getStaticMtcontext.
	 */
	private final MtContext mtContext = new MtContext();
	private final IStorage storage = new StorageImpl();
	
	@Override
	public IPluginBundle loadPluginBundle(File jarFile, boolean external) {
		return new PluginBundleImpl(jarFile, external);
	}
	
	@Override
	public IPluginBundle loadPluginBundle(URL jarURL, boolean external) {
		return new PluginBundleImpl(jarURL, external);
	}
	
	@Override
	public <I extends IEffect,E extends IPlugin> I getStaticPlugin(Class<I> commIntf, Class<E> pluginClass) {
		return PluginsImpl.getPlugin(commIntf, pluginClass, mtContext);
	}
	
	@Override
	public IMtContext getStaticMtcontext() {
		return this.mtContext;
	}
	
	@Override
	public IStorage getStorage() {
		return this.storage;
	}
}
