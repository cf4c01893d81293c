package ch.tachyon.tunnel.engine.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.plugin.ScopeType;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.Storing;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 11: a plugin's storage, scope by scope. */
class PluginStorageTest {

	@Test
	void eachScopeLivesAsLongAsItsPart() {
		Engine engine = new Engine();
		ProcessingInfo info = Host.info(1, 100);
		ISingleChanEffect first = engine.getStaticPlugin(ISingleChanEffect.class, Storing.class);
		first.load(info);
		Host.inPlace(first, info, new float[10], 10);
		Storing plugin = (Storing) ((PluginToHostWrapper<?>) first).getBaseTarget();
		assertEquals(Arrays.asList(null, "no channel scope", 2.0, "run", "kept"), plugin.seen);
		assertThrows(IllegalStateException.class, () -> plugin.storage.load("channel", ScopeType.CHANNEL_PROCESS, Double.class));
		assertThrows(ClassCastException.class, () -> plugin.storage.load("session", ScopeType.PLUGIN_SESSION, Integer.class));

		// The host session is shared with the next plugin.
		ISingleChanEffect second = engine.getStaticPlugin(ISingleChanEffect.class, Storing.class);
		second.load(info);
		Storing other = (Storing) ((PluginToHostWrapper<?>) second).getBaseTarget();
		assertEquals(7, other.seen.get(0));
		first.unload();
		second.unload();
	}
}
