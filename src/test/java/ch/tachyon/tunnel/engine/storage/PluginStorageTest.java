/*
 * Checks a plugin's storage scopes through the Storing and MtStoring test plugins. The first test
 * reads what Storing recorded while loading and processing, then uses its storage directly to
 * check scope lifetimes, type checks on load, and a host session that outlives one plugin. The
 * second test runs MtStoring on two channels with four threads and then reads back every key it
 * should have stored in the host session through a separate PluginStorage.
 */
package ch.tachyon.tunnel.engine.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.plugin.ScopeType;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.MtStoring;
import ch.tachyon.tunnel.testplugins.Storing;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A plugin's storage, scope by scope, and the host session shared by effects that store at once. */
class PluginStorageTest {

	@Test
	void eachScopeLivesAsLongAsItsPart() {
		Engine engine = new Engine();
		// One channel, chunks of at most 100 samples.
		ProcessingInfo info = Host.info(1, 100);
		ISingleChanEffect first = engine.getStaticPlugin(ISingleChanEffect.class, Storing.class);
		first.load(info);
		// Ten samples go through as one chunk of ten between startProcessing and stopProcessing.
		Host.inPlace(first, info, new float[10], 10);
		Storing plugin = (Storing) ((PluginToHostWrapper<?>) first).getBaseTarget();
		assertEquals(Arrays.asList(null, "no channel scope", 2.0, "run", "kept"), plugin.seen);
		// After stopProcessing the channel scope is gone, so loading from it throws instead of
		// returning null.
		assertThrows(IllegalStateException.class, () -> plugin.storage.load("channel", ScopeType.CHANNEL_PROCESS, Double.class));
		// load checks the stored value against the requested class and throws ClassCastException
		// when it does not match.
		assertThrows(ClassCastException.class, () -> plugin.storage.load("session", ScopeType.PLUGIN_SESSION, Integer.class));
		plugin.storage.store("count", ScopeType.PLUGIN_SESSION, 3);
		// A value stored as Integer loads with the primitive class int.class as well.
		assertEquals(3, plugin.storage.load("count", ScopeType.PLUGIN_SESSION, int.class));

		// The host session is shared with the next plugin.
		ISingleChanEffect second = engine.getStaticPlugin(ISingleChanEffect.class, Storing.class);
		second.load(info);
		Storing other = (Storing) ((PluginToHostWrapper<?>) second).getBaseTarget();
		// The second plugin loads while the first is still loaded, and the first value it records
		// is 7.
		assertEquals(7, other.seen.get(0));
		first.unload();
		second.unload();
	}

	@Test
	void hostSessionValuesStoredAtOnceAreAllKept() {
		// MtStoring runs on each of the two channels, on 4 threads.
		Engine engine = new Engine();
		engine.getStaticMtcontext().setNbThreads(4);
		IPushEffect effect = engine.getStaticPlugin(IPushEffect.class, MtStoring.class);
		ProcessingInfo info = Host.info(2, 100);
		effect.load(info);
		// Channel 0 holds 0 to 19999 and channel 1 holds -1 to -20000, so no sample value occurs
		// on both channels and each chunk start gives distinct keys.
		float[][] ramps = new float[2][20000];
		for (int i = 0; i < ramps[0].length; i++) {
			ramps[0][i] = i;
			ramps[1][i] = -1 - i;
		}
		// 20000 samples in chunks of 100 make 200 full chunks per channel, then a final call of
		// length 0 ends the stream.
		Host.push(effect, info, ramps, 100);
		// A new PluginStorage for the same class sees the host session that the effect wrote to.
		PluginStorage storage = new PluginStorage(MtStoring.class);
		int missing = 0;
		for (float[] ramp : ramps) {
			// For each chunk start value and each i from 0 to 99 a key is expected: 2 channels ×
			// 200 chunks × 100 = 40000 keys, all of which must be present.
			for (int pos = 0; pos < ramp.length; pos += 100) {
				for (int i = 0; i < 100; i++) {
					missing += storage.load(MtStoring.key(ramp[pos], i), ScopeType.HOST_SESSION, Integer.class) == null ? 1 : 0;
				}
			}
		}
		assertEquals(0, missing);
	}
}
