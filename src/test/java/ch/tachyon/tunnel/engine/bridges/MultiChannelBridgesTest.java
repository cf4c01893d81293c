/*
 * Runs three-channel plugins through the in-place, push and pull host shapes and checks each
 * output against the input. The Host helpers feed a 1037-sample signal per channel in chunks of
 * 100, so the last chunk holds only 37 samples. The parameterized tests load every multichannel
 * plugin shape behind a single host interface, which exercises the engine's bridges between
 * shapes. The last test covers a plugin with latency and a fixed chunk size.
 */
package ch.tachyon.tunnel.engine.bridges;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.testplugins.Delay;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.McDelay;
import ch.tachyon.tunnel.testplugins.McPullScale;
import ch.tachyon.tunnel.testplugins.McPushScale;
import ch.tachyon.tunnel.testplugins.McScale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Several channels, in place, push and pull, from each multichannel plugin shape. */
class MultiChannelBridgesTest {
	private final Engine engine = new Engine();
	/**
	 * Each channel gets its own signal (index 0 to 2), so a channel mixed up with another fails
	 * the check.
	 */
	private final float[][] input = { Host.signal(1037, 0), Host.signal(1037, 1), Host.signal(1037, 2) };

	private void assertScaled(float[][] output) {
		assertEquals(input.length, output.length);
		for (int chan = 0; chan < input.length; chan++) {
			assertEquals(input[chan].length, output[chan].length);
			for (int i = 0; i < input[chan].length; i++) {
				// The scale plugins multiply channel chan by chan + 1, so channel 2 comes out
				// three times larger.
				assertEquals((chan + 1) * input[chan][i], output[chan][i], 1e-5f);
			}
		}
	}

	@Test
	void inPlace() {
		ISimpleEffect effect = engine.getStaticPlugin(ISimpleEffect.class, McScale.class);
		ProcessingInfo info = Host.info(3, 100);
		effect.load(info);
		assertEquals(ISimpleEffect.class, effect.getInterface());
		assertScaled(Host.inPlace(effect, info, input, 100));
	}

	@ParameterizedTest
	@ValueSource(classes = { McScale.class, McPushScale.class, McPullScale.class })
	void push(Class<? extends IPlugin> pluginClass) {
		IPushEffect effect = engine.getStaticPlugin(IPushEffect.class, pluginClass);
		ProcessingInfo info = Host.info(3, 100);
		effect.load(info);
		// Each plugin shape, loaded as IPushEffect, reports IPushEffect as its interface.
		assertEquals(IPushEffect.class, effect.getInterface());
		assertScaled(Host.push(effect, info, input, 100));
	}

	@ParameterizedTest
	@ValueSource(classes = { McScale.class, McPushScale.class, McPullScale.class })
	void pull(Class<? extends IPlugin> pluginClass) {
		IPullEffect effect = engine.getStaticPlugin(IPullEffect.class, pluginClass);
		ProcessingInfo info = Host.info(3, 100);
		effect.load(info);
		assertEquals(IPullEffect.class, effect.getInterface());
		assertScaled(Host.pull(effect, info, input, 100));
	}

	@Test
	void fixedChunkPluginWithLatencyIsRebufferedAndAligned() {
		ISimpleEffect inPlace = engine.getStaticPlugin(ISimpleEffect.class, McDelay.class);
		ProcessingInfo info = new ProcessingInfo(3, 44100, 16, ProcessingInfo.LENGTH_UNKNOWN, 100, 100);
		inPlace.load(info);
		float[][] delayed = Host.inPlace(inPlace, info, input, 100);
		// Rebuffering the host's chunks of 100 into the plugin's chunks of 64 adds one plugin
		// chunk to the plugin's own latency.
		int latency = Delay.LATENCY + 64;
		for (int i = 0; i < input[2].length; i++) {
			// In place, the output keeps the latency: the first latency samples are zero, and the
			// rest is the input shifted by that amount.
			assertEquals(i < latency ? 0f : input[2][i - latency], delayed[2][i]);
		}
		IPushEffect push = engine.getStaticPlugin(IPushEffect.class, McDelay.class);
		info = Host.info(3, 100);
		push.load(info);
		// Push and pull return the input unchanged, so these bridges take the latency out of the
		// output.
		assertArrayEquals(input, Host.push(push, info, input, 100));
		IPullEffect pull = engine.getStaticPlugin(IPullEffect.class, McDelay.class);
		info = Host.info(3, 100);
		pull.load(info);
		assertArrayEquals(input, Host.pull(pull, info, input, 100));
	}
}
