package ch.tachyon.tunnel.engine.bridges.mthread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.MtSmoother;
import ch.tachyon.tunnel.testplugins.Ordered;
import ch.tachyon.tunnel.testplugins.Smoother;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Job 10: a plugin that declares @MultiThreading, on a context of two threads. */
class MultiThreadingTest {
	private final float[] input = Host.signal(20000, 0);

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
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Processing Thread"));
	}

	@Test
	void twoThreadsGiveTheOutputOfOne() {
		float[] single = run(1, MtSmoother.class);
		assertArrayEquals(Smoother.expected(input, 0.75), single, 1e-5f);
		float[] multi = run(2, MtScPush.class);
		assertArrayEquals(single, multi, 1e-5f);
		assertFalse(poolThreadsAlive());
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
		assertTrue(((PluginToHostWrapper<?>) effect).isParallelized());
		effect.stopProcessing();
		assertFalse(poolThreadsAlive());
		assertEquals(0, effect.getProcessedFrames());
	}

	@ParameterizedTest
	@CsvSource({ "1,", "2,", "2," + MtBase.DEBUG_PROPERTY, "2," + MtBase.PROFILE_PROPERTY })
	void serialSectionsRunInStreamOrder(int nbThreads, String property) {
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
			assertEquals(List.of(0f, 100f, 200f, 300f, 400f, 500f, 600f, 700f, 800f, 900f, 1000f), plugin.getFirstSamples());
		} finally {
			if (property != null) {
				System.clearProperty(property);
			}
		}
	}
}
