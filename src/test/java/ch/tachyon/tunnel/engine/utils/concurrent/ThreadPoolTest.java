/*
 * Checks ThreadPool with two workers. A task or task factory that throws must not stop a worker. A
 * submitter that is interrupted while it waits for queue room must still queue every task and wait
 * for all of them, with its interrupt flag kept. Both tests block on latches, so the first runs
 * under a preemptive timeout.
 */
package ch.tachyon.tunnel.engine.utils.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The engine's thread pool: tasks and factories that throw, and a submitter that is interrupted. */
class ThreadPoolTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets its own pool, which is
	 * disposed afterwards.
	 */
	private final ThreadPool pool = new ThreadPool("Test", 2);

	@AfterEach
	void dispose() {
		pool.dispose();
	}

	/**
	 * Adapts a lambda to the pool's Task type.
	 */
	private static Task task(Runnable runnable) {
		return new Task() {
			@Override
			public void run() {
				runnable.run();
			}
		};
	}

	@Test
	void aTaskOrFactoryThatThrowsLeavesEveryWorkerRunning() {
		// Preemptive, so a worker that hangs fails the test after 10 seconds instead of blocking
		// the run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// The task's exception is not rethrown to the caller; otherwise the test would fail
			// here.
			pool.executeAndWait(task(() -> { throw new IllegalStateException("task"); }));
			AtomicInteger count = new AtomicInteger();
			pool.executeByEachThread(count::incrementAndGet);
			// The count reaches 2 only if both workers are still alive and each ran the runnable
			// once.
			assertEquals(2, count.get());

			// The factory throws once, then runs again and removes itself.
			AtomicInteger calls = new AtomicInteger();
			CountDownLatch again = new CountDownLatch(1);
			Task factory = task(() -> {
				if (calls.incrementAndGet() == 1) {
					throw new IllegalStateException("factory");
				}
				pool.removeSelfTaskFactory();
				again.countDown();
			});
			// The factory's first run throws, and that exception reaches the caller of
			// addTaskFactory.
			assertThrows(IllegalStateException.class, () -> pool.addTaskFactory(factory));
			// Submitting an empty task lets the test wait for the factory's second run; that run
			// removes the factory and opens the latch.
			pool.submitAsync(task(() -> { }));
			again.await();
		});
	}

	@Test
	void anInterruptedSubmitterStillQueuesItsTasksAndWaitsForThem() throws Exception {
		// Two tasks run, twelve fill the queue and the last one waits for room.
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger done = new AtomicInteger();
		Task[] tasks = new Task[15];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = task(() -> {
				try {
					release.await();
				} catch (InterruptedException ex) {
					throw new IllegalStateException(ex);
				}
				done.incrementAndGet();
			});
		}
		int[] doneOnReturn = new int[1];
		boolean[] stillInterrupted = new boolean[1];
		Thread submitter = new Thread(() -> {
			pool.executeAndWait(tasks);
			doneOnReturn[0] = done.get();
			stillInterrupted[0] = Thread.interrupted();
		});
		submitter.start();
		// Waits until 12 tasks are queued and the submitter is parked waiting for room for the
		// last task.
		while (pool.getQueueSize() < 12 || submitter.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		submitter.interrupt();
		Thread.sleep(100);
		// The tasks are released only after the interrupt, so the submitter must have waited
		// through it.
		release.countDown();
		submitter.join(10000);
		// Read as soon as executeAndWait returned, so 15 means it waited for every task, including
		// the one queued after the interrupt.
		assertEquals(tasks.length, doneOnReturn[0]);
		assertTrue(stillInterrupted[0]);
	}
}
