/*
 * Host handle on a loadable set of plugins. It supplies a class loader, whose counterpart is
 * releaseLoader, a multithreading context, a URL string and a name, and it loads effects by
 * category or by interface and uid.
 */
package ch.tachyon.tunnel.host.engine;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.IOException;
import java.util.List;

public interface IPluginBundle
{
	ClassLoader getClassLoader( boolean inMustBeUnloadable );
	void releaseLoader();
	IMtContext getMtContext();
	String getUrlString();
	String getName();
	
	<E extends IEffect> List<E> loadAllPlugins( Class<E> inPluginCategory ) throws IOException;
	/**
	 * Takes several categories and returns all matches typed as IEffect.
	 */
	List<IEffect> loadAllPlugins( List<Class<? extends IEffect>> inPluginCategories ) throws IOException;
	
	<E extends IEffect> E loadPlugin( Class<E> inInterface, String inPluginUid );
}
