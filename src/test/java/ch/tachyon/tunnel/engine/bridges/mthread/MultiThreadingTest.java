/*
 * Runs plugins that declare MultiThreading on an engine whose static context has a chosen number
 * of threads. Their output must equal the one-thread output. With one thread the plugin itself is
 * the processing target. With two or more, a multithreaded wrapper such as MtScPush or MtMcPush
 * sits in front, and its pool threads live only between start and stop. Other tests cover a chunk
 * failing on a pool thread, serial sections kept in stream order under the debug and profile
 * switches, and the history smoothing plugins carry between chunks.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.McMtSmoother;
import ch.tachyon.tunnel.testplugins.MtFailing;
import ch.tachyon.tunnel.testplugins.MtGain;
import ch.tachyon.tunnel.testplugins.MtPushSmoother;
import ch.tachyon.tunnel.testplugins.MtSmoother;
import ch.tachyon.tunnel.testplugins.Ordered;
import ch.tachyon.tunnel.testplugins.Smoother;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** A plugin that declares @MultiThreading, on a context of two threads or more. */
class MultiThreadingTest {
	private final float[] input = Host.signal(20000, 0);

	/**
	 * Builds a fresh engine per call, since the thread count is set on its static context. It
	 * checks which target that count selects and returns the pushed output at amount 0.75.
	 */
	private float[] run(int nbThreads, Class<?> expectedTarget) {
		Engine engine = new Engine();
		engine.getStaticMtcontext().setNbThreads(nbThreads);
		ISingleChanPushEffect effect = engine.getStaticPlugin(ISingleChanPushEffect.class, MtSmoother.class);
		assertInstanceOf(expectedTarget, ((PluginToHostWrapper<?>) effect).getProcessingTarget());
		ProcessingInfo info = Host.info(1, 512);
		effect.load(info);
		effect.setParameterValue("amount", 0.75);
		float[] output = Host.push(effect, info, input, 512);
		effect.unload();
		return output;
	}

	private static boolean poolThreadsAlive() {
		// Pool threads are found among all live threads by the name prefix "Processing Thread".
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Processing Thread"));
	}

	@Test
	void twoThreadsGiveTheOutputOfOne() {
		float[] single = run(1, MtSmoother.class);
		assertArrayEquals(Smoother.expected(input, 0.75), single, 1e-5f);
		float[] multi = run(2, MtScPush.class);
		assertArrayEquals(single, multi, 1e-5f);
		// After the unload in run, no pool thread may be left.
		assertFalse(poolThreadsAlive());
	}

	@Test
	void aChunkThatFailsOnAPoolThreadIsLeftOutAndTheStreamGoesOn() {
		Engine engine = new Engine();
		engine.getStaticMtcontext().setNbThreads(2);
		ISingleChanPushEffect single = engine.getStaticPlugin(ISingleChanPushEffect.class, MtFailing.class);
		IPushEffect multi = engine.getStaticPlugin(IPushEffect.class, MtFailing.class);
		assertInstanceOf(MtMcPush.class, ((PluginToHostWrapper<?>) multi).getProcessingTarget());
		ProcessingInfo info = Host.info(1, 512);
		ProcessingInfo stereo = Host.info(2, 512);
		single.load(info);
		multi.load(stereo);
		float[] ones = new float[5000];
		Arrays.fill(ones, 1);
		// Only this chunk differs from the others. The expected length, 5000 - 512 = 4488, is the
		// stream less one chunk of 512.
		ones[1024] = -1;
		// A preemptive timeout turns a hang caused by the failed chunk into a test failure.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			assertEquals(ones.length - 512, Host.push(single, info, ones, 512).length);
			assertEquals(ones.length - 512, Host.push(multi, stereo, new float[][] { ones, ones }, 512)[1].length);
		});
	}

	@Test
	void poolRunsOnlyBetweenStartAndStop() {
		Engine engine = new Engine();
		engine.getStaticMtcontext().setNbThreads(2);
		ISingleChanPushEffect effect = engine.getStaticPlugin(ISingleChanPushEffect.class, MtSmoother.class);
		ProcessingInfo info = Host.info(1, 512);
		effect.load(info);
		effect.startProcessing(info);
		assertTrue(poolThreadsAlive());
		// isParallelized is true while started, with the pool up.
		assertTrue(((PluginToHostWrapper<?>) effect).isParallelized());
		effect.stopProcessing();
		assertFalse(poolThreadsAlive());
		// No chunk went through, so no frames are counted.
		assertEquals(0, effect.getProcessedFrames());
	}

	@ParameterizedTest
	@CsvSource({ "1,", "2,", "2," + MtBase.DEBUG_PROPERTY, "2," + MtBase.PROFILE_PROPERTY })
	void serialSectionsRunInStreamOrder(int nbThreads, String property) {
		// An empty second CSV column gives null and a run with no switch. The other rows set the
		// debug or profile switch for this run only and clear it in finally.
		if (property != null) {
			System.setProperty(property, "true");
		}
		try {
			Engine engine = new Engine();
			engine.getStaticMtcontext().setNbThreads(nbThreads);
			ISingleChanPushEffect effect = engine.getStaticPlugin(ISingleChanPushEffect.class, Ordered.class);
			ProcessingInfo info = Host.info(1, 100);
			effect.load(info);
			float[] ramp = new float[1037];
			for (int i = 0; i < ramp.length; i++) {
				ramp[i] = i;
			}
			Host.push(effect, info, ramp, 100);
			Ordered plugin = (Ordered) ((PluginToHostWrapper<?>) effect).getBaseTarget();
			// 1037 samples in chunks of 100 make 11 chunks. On a ramp, each chunk's first sample
			// equals its start index, so the list must be 0 to 1000 in order.
			assertEquals(List.of(0f, 100f, 200f, 300f, 400f, 500f, 600f, 700f, 800f, 900f, 1000f), plugin.getFirstSamples());
		} finally {
			if (property != null) {
				System.clearProperty(property);
			}
		}
	}

	private static Engine engine(int nbThreads) {
		Engine engine = new Engine();
		engine.getStaticMtcontext().setNbThreads(nbThreads);
		return engine;
	}

	@Test
	void onlyTheHistoryPrefixOfAChunkIsDropped() {
		// MtPushSmoother writes each chunk in two parts.
		ISingleChanPushEffect effect = engine(2).getStaticPlugin(ISingleChanPushEffect.class, MtPushSmoother.class);
		ProcessingInfo info = Host.info(1, 256);
		effect.load(info);
		assertArrayEquals(Smoother.expected(input, 0.5), Host.push(effect, info, input, 256), 1e-5f);
		// The frame count equals the input length, so no part of a chunk is lost or counted twice.
		assertEquals(input.length, effect.getProcessedFrames());
	}

	@Test
	void theHistoryFollowsArraysOfAnyLength() {
		ISingleChanPushEffect effect = engine(2).getStaticPlugin(ISingleChanPushEffect.class, MtSmoother.class);
		ProcessingInfo info = Host.info(1, 256);
		effect.load(info);
		// The extra lengths 200, 256 and 100 go to Host.push, so the arrays passed vary in length
		// and the history must still line up.
		assertArrayEquals(Smoother.expected(input, 0.5), Host.push(effect, info, input, 256, 200, 256, 100), 1e-5f);
	}

	@Test
	void theHistoryHoldsTheChunksOfALongHostChunk() {
		float[] noise = new float[50000];
		// A fixed seed makes the noise the same on every run.
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = random.nextFloat() - 0.5f;
		}
		// A chunk whose history is overwritten too early gives a wrong output only now and then.
		for (int run = 0; run < 20; run++) {
			ISingleChanPushEffect effect = engine(2).getStaticPlugin(ISingleChanPushEffect.class, MtSmoother.class);
			ProcessingInfo info = Host.info(1, 8192);
			effect.load(info);
			// Long host chunks of 8192 must give the same output as one thread on every run.
			assertArrayEquals(Smoother.expected(noise, 0.5), Host.push(effect, info, noise, 8192), 1e-5f);
		}
	}

	@Test
	void pluginsWithHistoryGiveTheOutputOfOneThreadInEveryShape() {
		Engine engine = engine(2);
		ISingleChanPullEffect pull = engine.getStaticPlugin(ISingleChanPullEffect.class, MtSmoother.class);
		ProcessingInfo info = Host.info(1, 256);
		pull.load(info);
		assertArrayEquals(Smoother.expected(input, 0.5), Host.pull(pull, info, input, 256), 1e-5f);
		float[][] stereo = { input, Host.signal(input.length, 1) };
		IPushEffect multiPush = engine.getStaticPlugin(IPushEffect.class, McMtSmoother.class);
		// Stereo runs in chunks of 300, and the pull effect below is loaded with this same info.
		info = Host.info(2, 300);
		multiPush.load(info);
		float[][] pushed = Host.push(multiPush, info, stereo, 300);
		IPullEffect multiPull = engine.getStaticPlugin(IPullEffect.class, McMtSmoother.class);
		multiPull.load(info);
		float[][] pulled = Host.pull(multiPull, info, stereo, 300);
		for (int chan = 0; chan < 2; chan++) {
			assertArrayEquals(Smoother.expected(stereo[chan], 0.5), pushed[chan], 1e-5f);
			assertArrayEquals(Smoother.expected(stereo[chan], 0.5), pulled[chan], 1e-5f);
		}
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void debugSerialSectionsRunAPullHostToTheEnd() {
		System.setProperty(MtBase.DEBUG_PROPERTY, "true");
		try {
			Engine engine = engine(2);
			ISingleChanPullEffect single = engine.getStaticPlugin(ISingleChanPullEffect.class, Ordered.class);
			ProcessingInfo info = Host.info(1, 256);
			single.load(info);
			float[] ramp = new float[10000];
			List<Float> firstSamples = new ArrayList<>();
			for (int i = 0; i < ramp.length; i++) {
				ramp[i] = i;
				// Records the first sample of every 256-sample chunk: the starts the plugin should
				// see, in order.
				if (i % 256 == 0) {
					firstSamples.add((float) i);
				}
			}
			Host.pull(single, info, ramp, 256);
			// A task that read after the end may still run the plugin on zeros, after the stream's chunks.
			List<Float> seen = ((Ordered) ((PluginToHostWrapper<?>) single).getBaseTarget()).getFirstSamples();
			// Only the prefix is compared, because extra entries may come after the stream's
			// chunks.
			assertEquals(firstSamples, seen.subList(0, firstSamples.size()));
			IPullEffect multi = engine.getStaticPlugin(IPullEffect.class, MtGain.class);
			info = Host.info(2, 256);
			multi.load(info);
			float[][] doubledTwice = Host.pull(multi, info, new float[][] { input, input }, 256);
			for (int i = 0; i < input.length; i++) {
				// MtGain doubles each sample, and channel 1 is checked under the debug switch too.
				assertEquals(2 * input[i], doubledTwice[1][i]);
			}
		} finally {
			// Cleared in finally so the switch cannot carry over into other tests.
			System.clearProperty(MtBase.DEBUG_PROPERTY);
		}
	}
}
