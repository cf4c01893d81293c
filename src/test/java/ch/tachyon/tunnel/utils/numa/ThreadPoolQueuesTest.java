/*
 * Puts a task, clears, and puts again on both queue classes, each built with arguments 1, 1, 1. A
 * put that blocked after clear fails the test at the five-second limit.
 */
package ch.tachyon.tunnel.utils.numa;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The older task queues, built beside the engine's own. */
class ThreadPoolQueuesTest {

	/**
	 * Each call makes a new task named "task" that does nothing.
	 */
	private static Task0 task() {
		return new Task0("task") {
			@Override
			public void run() {
			}
		};
	}

	@Test
	void clearedQueuesTakeTasksAgain() {
		ThreadPoolQueues queues = new ThreadPoolQueues(1, 1, 1);
		ThreadPoolQueues0 queues0 = new ThreadPoolQueues0(1, 1, 1);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			queues.put(task());
			queues.clear();
			queues.put(task());
			queues0.put(task());
			queues0.clear();
			queues0.put(task());
		});
	}
}
