package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.engine.PluginsImpl;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

/**
 * Loads plugins from the JVM classpath. This is intended for static,
 * pre-loaded plugins.
 */
public class StaticPluginLoader {
	/**
	 * All statically loaded plugins share this one context, so changing its thread count affects
	 * every one of them.
	 */
	private static final MtContext mtContext = new MtContext();
	
	/**
	 * Loads the specified plugin and returns it.
	 * @param commIntf This is the (cast to) type of the loaded interface. This
	 *            is usually a standard plugin interface.<br/>
	 *            The cast is enforced: the method will refuse to return the
	 *            plugin if it does not implement the given interface.
	 * @param pluginClass The class of the plugin to load.
	 * @return The requested plugin, if it could be loaded and is of an
	 *         acceptable type (when a cast to the provided interface can be
	 *         made). Otherwise {@code null}.
	 */
	public static <I extends IEffect, E extends IPlugin> I getPlugin(Class<I> commIntf, Class<E> pluginClass) {
		// This returns null when the plugin does not implement commIntf.
		return PluginsImpl.getPlugin(commIntf, pluginClass, mtContext);
	}
	
	/**
	 * Gets the multi-threading context. It can be used to adjust the parameters
	 * (number of threads, ...).
	 * @return The multi-threading context of the statically loaded plugins.
	 */
	public static IMtContext getMtcontext() {
		return mtContext;
	}
	
}
