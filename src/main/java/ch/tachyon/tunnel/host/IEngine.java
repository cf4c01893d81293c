package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.File;
import java.net.URL;

/**
 * Entry point of a host: loads plugin bundles and plugins from the class path, and stores
 * parameter values.
 */
public interface IEngine {
	/**
	 * @param external Whether the bundle gets a parent-last class loader of its own, so that its
	 * classes come before those of the host
	 */
	IPluginBundle loadPluginBundle(File jarFile, boolean external);
	IPluginBundle loadPluginBundle(URL jarURL, boolean external);
	
	/**
	 * @return The plugin bridged to the given host interface, or <code>null</code> if it cannot
	 * be
	 */
	<I extends IEffect, E extends IPlugin> I getStaticPlugin(Class<I> commIntf, Class<E> pluginClass);
	IMtContext getStaticMtcontext();
	IStorage getStorage();
}
