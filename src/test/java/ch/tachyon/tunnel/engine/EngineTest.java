/*
 * Exercises Engine end to end. Plugin bundle jars are built on the fly in a temporary directory
 * and loaded with a parent-last or parent-first class loader. Bundle and class-path plugins are
 * bridged to host effect interfaces, and a jar that cannot be read must fail. Parameter values are
 * stored to a byte stream and then loaded into a fresh effect.
 */
package ch.tachyon.tunnel.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.host.StaticPluginLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.test.PluginBundleTester;
import ch.tachyon.tunnel.testbundle.BundleGain;
import ch.tachyon.tunnel.testbundle.NotAPlugin;
import ch.tachyon.tunnel.testbundle.RandomAccess;
import ch.tachyon.tunnel.testplugins.Bundles;
import ch.tachyon.tunnel.testplugins.Gain;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.McScale;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bundles, plugins from the class path, and stored parameter values. */
class EngineTest {
	@TempDir
	Path dir;

	/**
	 * JUnit creates a new test instance for each test method by default, so every test starts with
	 * a new engine.
	 */
	private final Engine engine = new Engine();

	@Test
	void loadsTheBundlesPluginsThatCanBeBridged() throws Exception {
		// The bundle lists a plugin, a class that is not a plugin, a class that bridges to neither
		// interface, and a name with no class; only the first yields an effect below.
		File jar = Bundles.build(dir, "Test Bundle", BundleGain.class.getName(), NotAPlugin.class.getName(),
				RandomAccess.class.getName(), "ch.tachyon.tunnel.testbundle.Missing");
		IPluginBundle bundle = engine.loadPluginBundle(jar, true);
		assertEquals("Test Bundle", bundle.getName());
		List<ISingleChanPushEffect> push = bundle.loadAllPlugins(ISingleChanPushEffect.class);
		assertEquals(1, push.size());
		assertEquals("Bundle Gain", push.get(0).getName());
		List<IEffect> all = bundle.loadAllPlugins(List.of(ISingleChanPushEffect.class, ISingleChanEffect.class));
		assertEquals(1, all.size());
		// The straight in-place bridge wins over the push one.
		assertEquals(ISingleChanEffect.class, all.get(0).getInterface());
		// Loading one class that cannot be bridged, or that is not a plugin, gives null rather
		// than an exception.
		assertNull(bundle.loadPlugin(ISingleChanEffect.class, RandomAccess.class.getName()));
		assertNull(bundle.loadPlugin(ISingleChanEffect.class, NotAPlugin.class.getName()));

		ISingleChanEffect effect = bundle.loadPlugin(ISingleChanEffect.class, BundleGain.class.getName());
		// The class is loaded without being initialized. Because the bundle is external, its
		// loader defines its own copy of the class instead of handing back the one on the test
		// class path.
		Class<?> pluginClass = Class.forName(effect.getClassName(), false, bundle.getClassLoader(false));
		assertNotSame(BundleGain.class, pluginClass);
		assertSame(bundle.getClassLoader(false), pluginClass.getClassLoader());
		// Once the loader is released, the bundle no longer hands one out.
		bundle.releaseLoader();
		assertNull(bundle.getClassLoader(false));
	}

	@Test
	void aBundleThatIsNotExternalTakesTheClassPathsClasses() throws Exception {
		File jar = Bundles.build(dir, "Inner Bundle", BundleGain.class.getName());
		IPluginBundle bundle = engine.loadPluginBundle(jar.toURI().toURL(), false);
		assertEquals("Inner Bundle", bundle.getName());
		ISingleChanEffect effect = bundle.loadPlugin(ISingleChanEffect.class, BundleGain.class.getName());
		// With a parent-first loader, the name resolves to the very class on the test class path.
		assertSame(BundleGain.class, Class.forName(effect.getClassName(), false, bundle.getClassLoader(true)));
	}

	@Test
	void aBundleListsOnlyItsOwnPluginsAndManifest() throws Exception {
		// A host whose own jar has a manifest and lists a plugin, with the engine loaded beside it.
		File hostJar = Bundles.build(dir, "Host", BundleGain.class.getName());
		URL engineClasses = Engine.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent leaves only the bootstrap loader above. Engine and IPluginBundle here are
		// therefore different classes from the test's and must be reached by reflection.
		try (URLClassLoader host = new URLClassLoader(new URL[] { hostJar.toURI().toURL(), engineClasses }, null)) {
			Object hostEngine = host.loadClass(Engine.class.getName()).getConstructor().newInstance();
			Object bundle = hostEngine.getClass().getMethod("loadPluginBundle", File.class, boolean.class)
					.invoke(hostEngine, Bundles.build(dir, null, BundleGain.class.getName()), true);
			Class<?> bundleType = host.loadClass(IPluginBundle.class.getName());
			// The bundle jar was built without a name, and the host jar's name and plugin list are
			// not picked up, because the bundle's loader searches resources in the bundle alone.
			assertNull(bundleType.getMethod("getName").invoke(bundle));
			List<?> plugins = (List<?>) bundleType.getMethod("loadAllPlugins", Class.class)
					.invoke(bundle, host.loadClass(ISingleChanPushEffect.class.getName()));
			assertEquals(1, plugins.size());
		}
	}

	@Test
	void aJarThatCannotBeReadFailsToLoad() throws Exception {
		File missing = dir.resolve("missing.jar").toFile();
		// The lambda covers both calls, so the IOException may come from opening the bundle or
		// from listing its plugins.
		assertThrows(IOException.class, () -> engine.loadPluginBundle(missing, true).loadAllPlugins(ISingleChanPushEffect.class));
		assertThrows(IOException.class, () -> new PluginBundleTester().testBundle(missing.toURI().toURL()));
	}

	@Test
	void staticPluginsAreBridgedToTheHostInterfaceOrNull() {
		assertNotNull(engine.getStaticPlugin(ISingleChanPushEffect.class, Gain.class));
		assertEquals(ISingleChanEffect.class, StaticPluginLoader.getPlugin(ISingleChanEffect.class, Gain.class).getInterface());
		// McScale cannot be bridged to ISingleChanEffect, so null comes back.
		assertNull(engine.getStaticPlugin(ISingleChanEffect.class, McScale.class));
	}

	@Test
	void storedParameterValuesLoadIntoAFreshEffect() throws Exception {
		ProcessingInfo info = Host.info(1, 100);
		ISingleChanEffect stored = engine.getStaticPlugin(ISingleChanEffect.class, Gain.class);
		stored.load(info);
		// One value of each kind: double, int, enum constant and boolean.
		stored.setParameterValue("gain", 2.5);
		stored.setParameterValue("size", 256);
		stored.setParameterValue("mode", Gain.Mode.CLIP);
		stored.setParameterValue("bypass", true);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		engine.getStorage().storeParameterValues(stored.getParameters(), output);

		ISingleChanEffect loaded = engine.getStaticPlugin(ISingleChanEffect.class, Gain.class);
		loaded.load(info);
		// Reads the stored bytes back into the parameters of the second effect.
		engine.getStorage().loadParameterValues(new ByteArrayInputStream(output.toByteArray()), null, loaded.getParameters());
		for (IParameter parameter : loaded.getParameters()) {
			assertEquals(stored.getParameterValue(parameter.getName()), parameter.getValue(info));
		}
		// assertEquals boxes 256 as an Integer, so this also checks that the stored int comes back
		// as an Integer and not as a Long or a Double.
		assertEquals(256, loaded.getParameterValue("size"));
	}
}
