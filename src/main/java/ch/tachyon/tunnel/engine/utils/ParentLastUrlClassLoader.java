package ch.tachyon.tunnel.engine.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * Class loader of a plugin bundle. For an external bundle, classes are looked for in the bundle
 * first, and in the parent only when the bundle has none; otherwise the parent comes first, as
 * usual. A resource, such as the bundle's manifest or its list of plugins, is looked for in the
 * bundle alone.
 */
public class ParentLastUrlClassLoader extends URLClassLoader {
	private final boolean external;

	public ParentLastUrlClassLoader(URL[] urls, boolean external) {
		super(urls, ParentLastUrlClassLoader.class.getClassLoader());
		this.external = external;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!external) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> result = findLoadedClass(name);
			if (result == null) {
				try {
					result = findClass(name);
				} catch (ClassNotFoundException ex) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve) {
				resolveClass(result);
			}
			return result;
		}
	}

	@Override
	public URL getResource(String name) {
		return findResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return findResources(name);
	}
}
