package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.utils.ParentLastUrlClassLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Implementation of the {@link IPluginBundle} interface.
 * 
 */
public class PluginBundleImpl implements IPluginBundle {
	
	private final URL url;
	private final boolean external;
	private final MtContext mtContext = new MtContext();

	private ClassLoader classLoader;
	private String bundleName;

	/**
	 * Shared across bundles and keyed by the external flag and URL string, so bundles with the same
	 * URL and flag reuse one loader while it stays reachable; the HashMap is unsynchronized.
	 */
	private static Map<String, WeakReference<ClassLoader>> classLoaderCache = new HashMap<String, WeakReference<ClassLoader>>();

	public PluginBundleImpl(File jarFile, boolean external) {
		this(file2url(jarFile), external);
	}

	private static URL file2url(File file) {
		try {
			// Canonicalizing makes different paths to the same jar map to the same cache key.
			file = file.getCanonicalFile();
		} catch (IOException ex) {
			// Fall back to the file as given
		}
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public PluginBundleImpl(URL jarFileUrl, boolean external) {
		url = jarFileUrl;
		this.external = external;
	}

	private ClassLoader classLoader() {
		// Reuses a cached loader if one is still alive, otherwise creates one and caches it weakly
		// so it can be collected once unused.
		if (classLoader == null) {
			// Try class loader cache
			WeakReference<ClassLoader> classLoaderRef = classLoaderCache.get(external + url.toExternalForm());
			if (classLoaderRef != null) {
				classLoader = classLoaderRef.get();
			}

			// Still not? -> new one
			if (classLoader == null) {
				Debug.info("[New ClassLoader created]");
				classLoader = new ParentLastUrlClassLoader(new URL[] { url }, external);
				classLoaderRef = new WeakReference<ClassLoader>(classLoader);
				classLoaderCache.put(external + url.toExternalForm(), classLoaderRef);
			}
		}
		return classLoader;
	}
	
	@Override
	public ClassLoader getClassLoader(boolean create) {
		if (create) {
			return classLoader();
		} else {
			// Without create, returns null when no loader has been created yet or after
			// releaseLoader().
			return classLoader;
		}
	}
	
	@Override
	public IMtContext getMtContext() {
		return mtContext;
	}
	
	@Override
	public String getUrlString() {
		return url.toExternalForm();
	}

	/**
	 * Returns the manifest Title attribute, or null if no manifest is found; only non-null names
	 * are cached, so a missing manifest is searched again on every call.
	 */
	@Override
	public String getName() {
		// Ok, cached?
		if (bundleName != null) {
			return bundleName;
		}

		// Nope, get from MF
		ClassLoader cl = classLoader();
		// Lookup goes through the bundle's parent-last loader, so the jar's own manifest is
		// preferred.
		InputStream stream = cl.getResourceAsStream("META-INF/MANIFEST.MF");
		if (stream == null) {
			return null;
		}
		try {
			Manifest manifest = new Manifest(stream);
			bundleName = manifest.getMainAttributes().getValue("Title");
			return bundleName;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				stream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public<E extends IEffect> List<E> loadAllPlugins(Class<E> hostInterface) throws IOException {
		List<Class<? extends IEffect>> singleTonIntf = new ArrayList<Class<? extends IEffect>>(1);
		singleTonIntf.add(hostInterface);
		List<IEffect> result = loadAllPlugins(singleTonIntf);
		for (IEffect p: result) {
			// The unchecked list cast below relies on every loaded plugin implementing the
			// requested interface.
			assert (hostInterface.isAssignableFrom(p.getClass()));
		}
		return (List) result;
	}
	
	@Override
	public List<IEffect> loadAllPlugins(List<Class<? extends IEffect>> hostInterfaces) throws IOException {
		// A bundle file that cannot be read, typically one that does not exist, throws here
		// instead of looking like a bundle without plugins.
		url.openStream().close();
		return PluginsImpl.loadAllPlugins(classLoader(), this.mtContext, hostInterfaces);
	}
	
	@Override
	public <E extends IEffect> E loadPlugin(Class<E> type, String className) {
		return PluginsImpl.loadPlugin(classLoader(), mtContext, type, className);
	}
	
	@Override
	public void releaseLoader() {
		// Only drops this bundle's reference; the cache entry stays until the loader is garbage
		// collected.
		classLoader = null;
	}

	@Override
	public String toString() {
		return "PluginBundle [url=" + url + "]";
	}

}
