/*
 * Runs one-channel plugins of each shape through the in-place, push and pull host interfaces and
 * checks output, latency and frame count. It also checks the call order the effects enforce: load,
 * start, process, stop, unload. Further tests cover what a short final chunk means and whether the
 * pusher and puller threads are gone after stop. Inputs are 1037 samples fed in chunks of 100
 * unless a test says otherwise, so most runs end with a partial chunk.
 */
package ch.tachyon.tunnel.engine.bridges;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.testplugins.Chunked;
import ch.tachyon.tunnel.testplugins.Delay;
import ch.tachyon.tunnel.testplugins.Gain;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.LookAhead;
import ch.tachyon.tunnel.testplugins.McPullScale;
import ch.tachyon.tunnel.testplugins.McPushScale;
import ch.tachyon.tunnel.testplugins.PullSmoother;
import ch.tachyon.tunnel.testplugins.PushSmoother;
import ch.tachyon.tunnel.testplugins.Smoother;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * One channel, in place, push and pull, from each plugin shape; and the end of a
 * stream and stopping early, on one channel and several.
 */
class SingleChannelBridgesTest {
	private final Engine engine = new Engine();
	private final float[] input = Host.signal(1037, 0);

	@Test
	void inPlaceProcessesTheHostBuffer() {
		ISingleChanEffect effect = engine.getStaticPlugin(ISingleChanEffect.class, Gain.class);
		ProcessingInfo info = Host.info(1, 100);
		effect.load(info);
		// The gain is set after load, because load applies the range default.
		effect.setParameterValue("gain", 3.0);
		float[] output = Host.inPlace(effect, info, input, 100);
		for (int i = 0; i < input.length; i++) {
			assertEquals(3 * input[i], output[i], 1e-5f);
		}
		// getProcessedFrames counts all 1037 samples, including the partial last chunk.
		assertEquals(input.length, effect.getProcessedFrames());
	}

	@Test
	void inPlaceFixedChunkPluginIsRebufferedAndReportsTheLatency() {
		ISingleChanEffect effect = engine.getStaticPlugin(ISingleChanEffect.class, Delay.class);
		// The host keeps its chunks of 100, which the plugin's 64 do not match.
		ProcessingInfo info = new ProcessingInfo(1, 44100, 16, ProcessingInfo.LENGTH_UNKNOWN, 100, 100);
		effect.load(info);
		effect.startProcessing(info);
		int latency = effect.getLatency();
		effect.stopProcessing();
		// The latency read during the start/stop pair is Delay.LATENCY plus one plugin chunk of 64
		// added by rebuffering.
		assertEquals(Delay.LATENCY + 64, latency);
		float[] output = Host.inPlace(effect, info, input, 100);
		for (int i = 0; i < input.length; i++) {
			// In place the delay stays in the output. With latency L, output[i] is 0 for i < L and
			// input[i - L] from there on.
			assertEquals(i < latency ? 0f : input[i - latency], output[i]);
		}
	}

	@ParameterizedTest
	@ValueSource(classes = { Smoother.class, PushSmoother.class, PullSmoother.class })
	void pushGivesTheWholeStream(Class<? extends IPlugin> pluginClass) {
		ISingleChanPushEffect effect = engine.getStaticPlugin(ISingleChanPushEffect.class, pluginClass);
		ProcessingInfo info = Host.info(1, 100);
		effect.load(info);
		// At the default amount of 0.5, each shape must give the stream from Smoother.expected.
		// The 37 samples of the last chunk must not be lost.
		assertArrayEquals(Smoother.expected(input, 0.5), Host.push(effect, info, input, 100), 1e-5f);
	}

	@ParameterizedTest
	@ValueSource(classes = { Smoother.class, PushSmoother.class, PullSmoother.class })
	void pullGivesTheWholeStream(Class<? extends IPlugin> pluginClass) {
		ISingleChanPullEffect effect = engine.getStaticPlugin(ISingleChanPullEffect.class, pluginClass);
		ProcessingInfo info = Host.info(1, 100);
		effect.load(info);
		// Pulling from each shape must match the same expected stream.
		assertArrayEquals(Smoother.expected(input, 0.5), Host.pull(effect, info, input, 100), 1e-5f);
	}

	@Test
	void pushAndPullAlignTheOutputOfAPluginWithLatency() {
		ISingleChanPushEffect push = engine.getStaticPlugin(ISingleChanPushEffect.class, Delay.class);
		ProcessingInfo info = Host.info(1, 100);
		push.load(info);
		// Unlike in place, push and pull give back the input exactly: the delay's leading zeros
		// are dropped and its last samples still arrive.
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
		// Start before load is refused, and so are a second load and a stop without a start.
		assertThrows(IllegalStateException.class, () -> effect.startProcessing(info));
		effect.load(info);
		assertThrows(IllegalStateException.class, () -> effect.load(info));
		assertThrows(IllegalStateException.class, effect::stopProcessing);
		effect.startProcessing(info);
		assertThrows(IllegalStateException.class, () -> effect.startProcessing(info));
		// A chunk of 101 samples is over the 100 the info allows.
		assertThrows(IllegalArgumentException.class, () -> effect.process(new float[101], 101, samples -> { }));
		// A length below the array's ends the stream: nothing may follow before a new start.
		effect.process(new float[100], 50, samples -> { });
		assertThrows(IllegalArgumentException.class, () -> effect.process(new float[100], 100, samples -> { }));
		effect.stopProcessing();
		effect.unload();
		// A second unload is refused, like a second load.
		assertThrows(IllegalStateException.class, effect::unload);
	}

	@Test
	void theLastChunkIsFollowedByZerosOnly() {
		// LookAhead's last output samples read the input past the end of the stream.
		float[] stream = Host.signal(350, 0);
		ISingleChanPushEffect single = engine.getStaticPlugin(ISingleChanPushEffect.class, LookAhead.class);
		ProcessingInfo info = new ProcessingInfo(1, 44100, 16, ProcessingInfo.LENGTH_UNKNOWN, 256, ProcessingInfo.LENGTH_UNKNOWN);
		single.load(info);
		// In chunks of 32, the 350-sample stream ends with a chunk of 30 (10 × 32 = 320). The
		// output must match LookAhead.expected, so the samples read past the end count as zeros.
		assertArrayEquals(LookAhead.expected(stream), Host.push(single, info, stream, 32), 1e-5f);
		IPushEffect multi = engine.getStaticPlugin(IPushEffect.class, LookAhead.class);
		info = new ProcessingInfo(2, 44100, 16, ProcessingInfo.LENGTH_UNKNOWN, 256, ProcessingInfo.LENGTH_UNKNOWN);
		multi.load(info);
		// Both channels carry the same stream, so channel 1 must match the single-channel result.
		assertArrayEquals(LookAhead.expected(stream), Host.push(multi, info, new float[][] { stream, stream }, 32)[1], 1e-5f);
	}

	@Test
	void aFixedChunkPluginGetsWholeChunksUpToTheEnd() {
		// Chunked refuses any array but one of 48 samples; the host takes that length.
		ISingleChanPushEffect single = engine.getStaticPlugin(ISingleChanPushEffect.class, Chunked.class);
		ProcessingInfo info = Host.info(1, 48);
		single.load(info);
		// 1037 is 21 chunks of 48 plus 29 samples, so the last call is short, yet the output still
		// covers all 1037 samples.
		float[] output = Host.push(single, info, input, 48);
		IPushEffect multi = engine.getStaticPlugin(IPushEffect.class, Chunked.class);
		info = Host.info(2, 48);
		multi.load(info);
		float[][] outputs = Host.push(multi, info, new float[][] { input, input }, 48);
		for (int i = 0; i < input.length; i++) {
			// Chunked doubles each sample, in both the single-channel and the multichannel shape.
			assertEquals(2 * input[i], output[i]);
			assertEquals(2 * input[i], outputs[1][i]);
		}
	}

	@Test
	void stopWithNoChunkEndsThePusherThread() {
		// Each entry is a push effect over a pull-shaped plugin. Starting and stopping with no
		// chunk must still leave no bridge thread behind.
		List<IEffect> effects = List.of(engine.getStaticPlugin(ISingleChanPushEffect.class, PullSmoother.class),
				engine.getStaticPlugin(IPushEffect.class, McPullScale.class), engine.getStaticPlugin(IPushEffect.class, PullSmoother.class));
		for (IEffect effect : effects) {
			// Only the single-channel interface gets one channel; the others get two.
			ProcessingInfo info = Host.info(effect instanceof ISingleChanPushEffect ? 1 : 2, 100);
			effect.load(info);
			effect.startProcessing(info);
			effect.stopProcessing();
			effect.unload();
		}
		assertEquals(List.of(), Host.bridgeThreads());
	}

	@Test
	void stopBeforeTheEndOfTheSourceEndsThePullerThread() {
		// 100000 samples is far more than one chunk, so the source is still full when stop comes.
		float[] endless = Host.signal(100000, 0);
		ISingleChanPullEffect single = engine.getStaticPlugin(ISingleChanPullEffect.class, PushSmoother.class);
		ProcessingInfo info = Host.info(1, 100);
		single.load(info);
		single.startProcessing(info);
		// A start followed straight by stop, then a new start, must not leave a thread from the
		// first start.
		single.stopProcessing();
		single.startProcessing(info);
		// One chunk of 100 is pulled before stopping, which leaves the source mid-stream.
		single.process(Host.source(info, endless), new float[100]);
		single.stopProcessing();
		IPullEffect multi = engine.getStaticPlugin(IPullEffect.class, McPushScale.class);
		ProcessingInfo multiInfo = Host.info(2, 100);
		multi.load(multiInfo);
		multi.startProcessing(multiInfo);
		multi.stopProcessing();
		multi.startProcessing(multiInfo);
		multi.process(Host.source(multiInfo, new float[][] { endless, endless }), new float[2][100]);
		multi.stopProcessing();
		assertEquals(List.of(), Host.bridgeThreads());
		// A new run goes as usual.
		assertArrayEquals(Smoother.expected(input, 0.5), Host.pull(single, info, input, 100), 1e-5f);
		assertArrayEquals(input, Host.pull(multi, multiInfo, new float[][] { input, input }, 100)[0], 1e-5f);
	}

	@Test
	void stopReturnsOnceThePusherThreadHasEnded() {
		ISingleChanPushEffect single = engine.getStaticPlugin(ISingleChanPushEffect.class, PullSmoother.class);
		ProcessingInfo info = Host.info(1, 100);
		single.load(info);
		IPushEffect multi = engine.getStaticPlugin(IPushEffect.class, McPullScale.class);
		ProcessingInfo multiInfo = Host.info(2, 100);
		multi.load(multiInfo);
		// Repeated 200 times so that a stop returning before its thread ends shows up in
		// bridgeThreads.
		for (int run = 0; run < 200; run++) {
			Host.push(single, info, input, 100);
			assertEquals(List.of(), Host.bridgeThreads());
			Host.push(multi, multiInfo, new float[][] { input, input }, 100);
			assertEquals(List.of(), Host.bridgeThreads());
		}
	}
}
