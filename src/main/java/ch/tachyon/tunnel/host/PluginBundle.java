package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.engine.PluginsImpl;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.utils.ParentLastUrlClassLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a bundle of plugins. There may several plugins in a file
 * ("plugin-bundle").
 */
public class PluginBundle {
	private final URL url;
	private final boolean external;
	/**
	 * Each bundle has its own multi-threading context, and every plugin loaded through this bundle
	 * shares it.
	 */
	private final MtContext mtContext = new MtContext();
	
	/**
	 * This stays null until the first classLoader() call. releaseLoader() puts it back to null.
	 */
	private ClassLoader classLoader;
	
	//class loaders shared between bundles of the same url and external flag
	private static Map<String, WeakReference<ClassLoader>> classLoaderCache = new HashMap<String, WeakReference<ClassLoader>>();
	
	/**
	 * Constructs a plugin bundle.
	 * @param jarFile The jar file to load plugins from. The file cannot be a
	 *            directory and must exist.
	 * @param external Whether the plugin bundle is external (i.e. should be
	 *            loaded with a new parent-last class loader). This class loader
	 *            will look to classes in the specified jar file first, and
	 *            delegates with it fails.
	 */
	public PluginBundle(File jarFile, boolean external) {
		this(file2url(jarFile), external);
	}
	
	private static URL file2url(File file) {
		try {
			// Canonicalizing makes two paths to the same jar give one URL, and so one cache key
			// and one shared loader.
			file = file.getCanonicalFile();
		} catch (IOException e) {
			//fall back to the file as given
		}
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException ex) {
			// A file URI should always turn into a URL. A failure is reported as a bad argument
			// and not as a checked exception.
			throw new IllegalArgumentException(ex);
		}
	}
	
	public PluginBundle(URL jarFileUrl, boolean external) {
		this.url = jarFileUrl;
		this.external = external;
	}
	
	private ClassLoader classLoader() {
		if (this.classLoader == null) {
			WeakReference<ClassLoader> classLoaderRef = classLoaderCache.get(external + url.toExternalForm());
			if (classLoaderRef != null) {
				// The weak reference may already be cleared, so a null result here falls through
				// to creating a new loader.
				this.classLoader = classLoaderRef.get();
			}
			if (this.classLoader == null) {
				Debug.info("[New ClassLoader created]");
				// The external flag is passed to the parent-last loader, which the constructor's
				// comment ties to how classes are looked up.
				this.classLoader = new ParentLastUrlClassLoader(new URL[] { url }, external);
				classLoaderRef = new WeakReference<ClassLoader>(classLoader);
				classLoaderCache.put(external + url.toExternalForm(), classLoaderRef);
			}
		}
		return this.classLoader;
	}
	
	/**
	 * With create false this returns only the current loader, which may be null, without reviving
	 * one from the cache.
	 */
	public ClassLoader getClassLoader(boolean create) {
		if (create)
			return classLoader();
		else
			return this.classLoader;
	}
	
	public IMtContext getMtContext() {
		return this.mtContext;
	}
	
	public String getUrlString() {
		return url.toExternalForm();
	}
	
	/**
	 * Loads all plugins implementing the specified plugin interface.
	 * The returned plugins are loaded
	 * @param types The interfaces to look for. Usually, an interface being
	 *            present in a plugin bundle means that all classes in the
	 *            bundle implementing this interface have at least the methods
	 *            defined in it. Hence one may simply ask for {@link IEffect}
	 *            and process that information for all plugins. However, plaing
	 *            in real time cannot be guaranteed by this way. Hence another
	 *            good hint for the list to given as argument is the
	 *            distribution of the plugin interfaces to be expected in the
	 *            bundle.<br/>
	 *            The interfaces are checked in the order of the arguments, but
	 *            a plugin will never be returned more than once and is checked
	 *            against the first possible interface.
	 *            It is thus recommended to call the {@link IEffect} as a last
	 *            parameter to ensure that all plugins in the bundle will be
	 *            returned.
	 * @return All plugins implementing the asked interfaces that could be
	 *         loaded correctly.
	 * @throws IOException When the bundle file cannot be read (typically when
	 *             the file does not exist). Several file reading attempts is
	 *             performed; hence this exception often indicates a real
	 *             problem with the file.
	 */
	public List<IEffect> loadAllPlugins(Class<? extends IEffect>... types) throws IOException {
		return PluginsImpl.loadAllPlugins(classLoader(), mtContext, Arrays.asList(types));
	}
	
	/**
	 * Loads a plugin of a given class, and returns it. This method is much
	 * faster than (potentially several) calls
	 * {@link #loadAllPlugins(Class...)}. It may be usable when a single plugin
	 * with a known name must be loaded.
	 * @param type The plugin interface the loaded plugin must implement.
	 * @param className The classname of the desired plugin.
	 * @return The plugin to load, or {@code null} if it could not be loaded or
	 *         is not a proper plugin (e.g. it does not implement any plugin
	 *         interface, or it does not carry the {@link Plugin} annotation).
	 */
	public <E extends IEffect> E loadPlugin(Class<E> type, String className) {
		return PluginsImpl.loadPlugin(classLoader(), mtContext, type, className);
	}
	
	public void releaseLoader() {
		// Only this bundle's strong reference is dropped. The cache entry stays weak, so the
		// loader can be collected once no other bundle or loaded class holds it, and it is reused
		// if it is still alive.
		this.classLoader = null;
	}
	
	@Override
	public String toString() {
		return "PluginBundle [url=" + url + "]";
	}
}
