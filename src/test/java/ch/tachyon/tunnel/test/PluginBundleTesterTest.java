/*
 * Checks PluginBundleTester against jars built by Bundles: a bundle with BundleGain passes, and a
 * bundle whose plugin leaves a thread running fails with an AssertionError that names the thread.
 */
package ch.tachyon.tunnel.test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tachyon.tunnel.testbundle.BundleGain;
import ch.tachyon.tunnel.testbundle.ThreadLeaker;
import ch.tachyon.tunnel.testplugins.Bundles;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Checking a bundle. */
class PluginBundleTesterTest {
	/**
	 * JUnit creates and deletes this directory around each test; Bundles writes its jars into it.
	 */
	@TempDir
	Path dir;

	@Test
	void passesAWellBehavedBundle() throws Exception {
		new PluginBundleTester().testBundle(Bundles.build(dir, "Good", BundleGain.class.getName()).toURI().toURL());
	}

	@Test
	void failsABundleWhosePluginLeavesAThreadRunning() throws Exception {
		AssertionError error = assertThrows(AssertionError.class,
				() -> new PluginBundleTester().testBundle(Bundles.build(dir, "Leaking", ThreadLeaker.class.getName()).toURI().toURL()));
		// The message contains the name ThreadLeaker gives its thread.
		assertTrue(error.getMessage().contains("Leaked thread"));
	}
}
