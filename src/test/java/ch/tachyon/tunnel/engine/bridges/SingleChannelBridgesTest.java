package ch.tachyon.tunnel.engine.bridges;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.testplugins.Delay;
import ch.tachyon.tunnel.testplugins.Gain;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.PullSmoother;
import ch.tachyon.tunnel.testplugins.PushSmoother;
import ch.tachyon.tunnel.testplugins.Smoother;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 5 to 7: one channel, in place, push and pull, from each plugin shape. */
class SingleChannelBridgesTest {
	private final Engine engine = new Engine();
	private final float[] input = Host.signal(1037, 0);

	@Test
	void inPlaceProcessesTheHostBuffer() {
		ISingleChanEffect effect = engine.getStaticPlugin(ISingleChanEffect.class, Gain.class);
		ProcessingInfo info = Host.info(1, 100);
		effect.load(info);
		effect.setParameterValue("gain", 3.0);
		float[] output = Host.inPlace(effect, info, input, 100);
		for (int i = 0; i < input.length; i++) {
			assertEquals(3 * input[i], output[i], 1e-5f);
		}
		assertEquals(input.length, effect.getProcessedFrames());
	}

	@Test
	void inPlaceFixedChunkPluginIsRebufferedAndReportsTheLatency() {
		ISingleChanEffect effect = engine.getStaticPlugin(ISingleChanEffect.class, Delay.class);
		// The host keeps its chunks of 100, which the plugin's 64 do not match.
		ProcessingInfo info = new ProcessingInfo(1, 44100, 16, -1, 100, 100);
		effect.load(info);
		effect.startProcessing(info);
		int latency = effect.getLatency();
		effect.stopProcessing();
		assertEquals(Delay.LATENCY + 64, latency);
		float[] output = Host.inPlace(effect, info, input, 100);
		for (int i = 0; i < input.length; i++) {
			assertEquals(i < latency ? 0f : input[i - latency], output[i]);
		}
	}

	@ParameterizedTest
	@ValueSource(classes = { Smoother.class, PushSmoother.class, PullSmoother.class })
	void pushGivesTheWholeStream(Class<? extends IPlugin> pluginClass) {
		ISingleChanPushEffect effect = engine.getStaticPlugin(ISingleChanPushEffect.class, pluginClass);
		ProcessingInfo info = Host.info(1, 100);
		effect.load(info);
		assertArrayEquals(Smoother.expected(input, 0.5), Host.push(effect, info, input, 100), 1e-5f);
	}

	@ParameterizedTest
	@ValueSource(classes = { Smoother.class, PushSmoother.class, PullSmoother.class })
	void pullGivesTheWholeStream(Class<? extends IPlugin> pluginClass) {
		ISingleChanPullEffect effect = engine.getStaticPlugin(ISingleChanPullEffect.class, pluginClass);
		ProcessingInfo info = Host.info(1, 100);
		effect.load(info);
		assertArrayEquals(Smoother.expected(input, 0.5), Host.pull(effect, info, input, 100), 1e-5f);
	}

	@Test
	void pushAndPullAlignTheOutputOfAPluginWithLatency() {
		ISingleChanPushEffect push = engine.getStaticPlugin(ISingleChanPushEffect.class, Delay.class);
		ProcessingInfo info = Host.info(1, 100);
		push.load(info);
		assertArrayEquals(input, Host.push(push, info, input, 100));
		ISingleChanPullEffect pull = engine.getStaticPlugin(ISingleChanPullEffect.class, Delay.class);
		info = Host.info(1, 100);
		pull.load(info);
		assertArrayEquals(input, Host.pull(pull, info, input, 100));
	}

	@Test
	void callsOutOfOrderOrBeyondTheMaximumAreRefused() {
		ISingleChanPushEffect effect = engine.getStaticPlugin(ISingleChanPushEffect.class, PushSmoother.class);
		ProcessingInfo info = Host.info(1, 100);
		assertThrows(IllegalStateException.class, () -> effect.startProcessing(info));
		effect.load(info);
		assertThrows(IllegalStateException.class, () -> effect.load(info));
		assertThrows(IllegalStateException.class, effect::stopProcessing);
		effect.startProcessing(info);
		assertThrows(IllegalStateException.class, () -> effect.startProcessing(info));
		assertThrows(IllegalArgumentException.class, () -> effect.process(new float[101], 101, samples -> { }));
		// A length below the array's ends the stream: nothing may follow before a new start.
		effect.process(new float[100], 50, samples -> { });
		assertThrows(IllegalArgumentException.class, () -> effect.process(new float[100], 100, samples -> { }));
		effect.stopProcessing();
		effect.unload();
		assertThrows(IllegalStateException.class, effect::unload);
	}
}
