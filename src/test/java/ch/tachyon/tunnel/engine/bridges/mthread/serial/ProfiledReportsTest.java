package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The profiled serial sections and accumulators: each report, printed as the clocks are
 * cleared, counts only the time since the last one. The first interval blocks a thread for 200 ms;
 * the second blocks none.
 */
class ProfiledReportsTest {
	private static final long BLOCKED = TimeUnit.MILLISECONDS.toNanos(200);
	private static final long SMALL = TimeUnit.MILLISECONDS.toNanos(50);

	@Test
	void aSectionReportsOnlyTheTimeSinceTheLastReport() throws Exception {
		// Two threads wait for the section, so the pool it is sized for has two.
		ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool pool = new ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool("Test", 2);
		ProfiledSerialSection section = new ProfiledSerialSection(pool, "test", null);
		long before = ProfiledSerialSection.resyncTime;
		// Each thread clears its own clock, as the pool's threads do on stop; the first reports.
		Thread late = new Thread(() -> {
			section.setClock(1);
			section.enterSerialSection();
			section.leaveSerialSection();
			section.clearClock();
		});
		late.start();
		Thread.sleep(BLOCKED / 1000000);
		section.setClock(0);
		section.enterSerialSection();
		section.leaveSerialSection();
		late.join();
		section.clearClock();
		assertTrue(ProfiledSerialSection.resyncTime - before >= BLOCKED / 2);

		before = ProfiledSerialSection.resyncTime;
		section.setClock(2);
		section.enterSerialSection();
		section.leaveSerialSection();
		section.clearClock();
		assertTrue(ProfiledSerialSection.resyncTime - before < SMALL);
		pool.dispose();
	}

	@Test
	void anAccumulatorReportsOnlyTheTimeSinceTheLastReport() throws Exception {
		ch.tachyon.tunnel.utils.concurrent.ThreadPool pool = new ch.tachyon.tunnel.utils.concurrent.ThreadPool(1);
		ProfiledSerialAccumulator<String> accu = new ProfiledSerialAccumulator<String>(pool, "test", null);
		accu.init(1);
		String[] result = new String[1];
		Thread late = new Thread(() -> {
			result[0] = accu.enterNext(1, "second");
			accu.leaveNext();
		});
		late.start();
		Thread.sleep(BLOCKED / 1000000);
		assertEquals("first", accu.enterNext(0, "first"));
		accu.leaveNext();
		late.join();
		assertEquals("second", result[0]);
		long before = ProfiledSerialAccumulator.resyncTime;
		accu.clearClock();
		assertTrue(ProfiledSerialAccumulator.resyncTime - before >= BLOCKED / 2);

		before = ProfiledSerialAccumulator.resyncTime;
		assertEquals("third", accu.enterNext(2, "third"));
		accu.leaveNext();
		accu.clearClock();
		assertTrue(ProfiledSerialAccumulator.resyncTime - before < SMALL);
		pool.dispose();
	}
}
