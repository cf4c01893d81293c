/*
 * Checks that blocked producers and consumers of the bounded queues wake up. The cases are a put
 * blocked on a full priority queue freed by drainTo, a take on empty task queues freed by
 * putFront, and puts freed by poll or clear. Each blocking thread is started and waited on until
 * it blocks, and only then is the waking step taken.
 */
package ch.tachyon.tunnel.utils.old;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import ch.tachyon.tunnel.utils.numa.Task0;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The older bounded queues, built beside the engine's own. */
class QueuesTest {

	private static Task0 task(String name) {
		return new Task0(name) {
			@Override
			public void run() {
			}
		};
	}

	/**
	 * Checks every 10 ms until the thread is WAITING, so the next step runs while it is blocked.
	 * The runnable must block; a thread that ends first never reaches WAITING and this loop does
	 * not exit.
	 */
	private static Thread waiting(Runnable runnable) throws InterruptedException {
		Thread thread = new Thread(runnable);
		thread.start();
		while (thread.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		return thread;
	}

	@Test
	void drainingAFullPriorityQueueWakesABlockedPut() throws Exception {
		BoundedPriorityBlockingQueue<Integer> queue = new BoundedPriorityBlockingQueue<Integer>(1);
		queue.put(1);
		Thread putter = waiting(() -> queue.put(2));
		queue.drainTo(new ArrayList<Integer>());
		// join returns after 5000 ms even if the putter is still blocked, and assertFalse then
		// fails the test.
		putter.join(5000);
		assertFalse(putter.isAlive());
		// With capacity 1, draining removes 1, and the freed put leaves 2 as the only element.
		assertEquals(2, queue.peek());
	}

	@Test
	void taskQueuesWakeTheThreadsThatWaitForThem() throws Exception {
		ThreadPoolQueues2 queues = new ThreadPoolQueues2(1, 1, 1);
		Task0[] taken = new Task0[1];
		Thread taker = waiting(() -> {
			try {
				taken[0] = queues.take();
			} catch (InterruptedException ex) {
				throw new IllegalStateException(ex);
			}
		});
		Task0 front = task("front");
		queues.putFront(front);
		taker.join(5000);
		assertEquals(front, taken[0]);

		// A back and a front producer wait for room; a front task taken frees room for the latter.
		queues.putFront(task("front 1"));
		queues.put(task("back 1"));
		Thread back = waiting(() -> {
			try {
				queues.put(task("back 2"));
			} catch (InterruptedException ex) {
				throw new IllegalStateException(ex);
			}
		});
		Thread frontPutter = waiting(() -> queues.putFront(task("front 2")));
		// Taking "front 1" is the step that must release the waiting front putter.
		assertEquals("front 1", queues.poll().getName());
		frontPutter.join(5000);
		assertFalse(frontPutter.isAlive());

		// Cleared, the queues take tasks again.
		queues.clear();
		// This first clear must release the back producer that was waiting behind "back 1".
		back.join(5000);
		assertFalse(back.isAlive());
		queues.clear();
		// The second clear removes whatever "back 2" added, so the put of "back 3" must finish
		// within five seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> queues.put(task("back 3")));
	}
}
