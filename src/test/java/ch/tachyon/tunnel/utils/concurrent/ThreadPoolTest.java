/*
 * Runs a task on a two-thread pool that calls executeByEachThread on that same pool. The test
 * expects the call to finish within ten seconds with the counter at 2.
 */
package ch.tachyon.tunnel.utils.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The older thread pool, built beside the engine's own. */
class ThreadPoolTest {

	@Test
	void aPoolThreadRunsARunnableOnEveryThread() {
		ThreadPool pool = new ThreadPool(2);
		AtomicInteger count = new AtomicInteger();
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pool.executeAndWait(new Task() {
				@Override
				public void run() {
					pool.executeByEachThread(count::incrementAndGet);
				}
			}));
			assertEquals(2, count.get());
		} finally {
			// Disposing in finally releases the pool threads even when the timeout or the
			// assertion fails.
			pool.dispose();
		}
	}
}
