package ch.tachyon.tunnel.engine.bridges.mthread;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

/**
 * An asynchronous single producer/consumer queue that ensures that elements
 * are returned at a certain clock in the same order as they were passed,
 * but allows the consumer to work later than the producer,
 * to compensate possible timing discrepancies.  Elements are stored in
 * a slot given by the clock modulo the capacity; a producer blocks while
 * its slot is still occupied and a consumer blocks while its slot is empty.
 *
 * @param <E> 	 the type of element to place in the queue.
 */
public class ClockedAsynchronousQueue<E> {
	private final int capacity;
	private final AtomicReferenceArray<E> buffers;
	private final AtomicReferenceArray<Thread> parkedProducers;
	private final AtomicReferenceArray<Thread> parkedConsumers;
	private volatile boolean active = true;

	public ClockedAsynchronousQueue(int capacity) {
		this.capacity = capacity;
		buffers = new AtomicReferenceArray<E>(capacity);
		parkedProducers = new AtomicReferenceArray<Thread>(capacity);
		parkedConsumers = new AtomicReferenceArray<Thread>(capacity);
	}

	/**
	 * Adds an element to the queue at the given clock and blocks if
	 * the corresponding buffer at this clock is already occupied.  
	 * It is assumed that such a 
	 * case can only occur if an equivalent clock modulo the capacity
	 * has been passed through earlier, but retrieved only capacity or
	 * more clocks later.  If {@link #dispose()} is called while waiting
	 * for free space, it returns without adding the element. 
	 * @param clock the required clock.
	 * @param element the element to put in the queue.
	 */
	public void put(long clock, E element) {
		if (!active) {
			return;
		}
		// Negative clocks give a negative index here, which the arrays reject; callers are
		// expected to pass non-negative clocks.
		int index = (int)(clock % capacity);
		boolean success;
		try {
			// The fast path fills a free slot without registering; only a blocked producer records
			// itself so that take can unpark it.
			if (!buffers.compareAndSet(index, null, element)) {
				// Only one producer may wait per slot; a second concurrent waiter on the same
				// index would trip this assertion.
				success = parkedProducers.compareAndSet(index, null, Thread.currentThread());
				assert(success);
				while (true) {
					if (buffers.compareAndSet(index, null, element)) {
						parkedProducers.set(index, null);
						break;
					}
					// The slot is retried after every wake-up, since parkNanos may return
					// spuriously or after its ten-second timeout.
					park();
				}
			}
		} catch (InterruptedException ex) {
		} finally {
			// Runs even when the queue is disposed mid-wait, so a consumer parked on this slot is
			// always woken.
			Thread waiting = parkedConsumers.get(index); 
			if (waiting != null) {
				LockSupport.unpark(waiting);
			}
		}
	}

	/**
	 * Retrieves an element from the queue for the given clock, blocking
	 * if none is currently queued for this clock.  If {@link #dispose()} 
	 * is called during the blocking period, it returns 
	 * `null`.
	 * @param clock the requested clock.
	 * @return the head of this queue for the given clock,
	 * or `null` if the queue has been disposed.
	 */
	public E take (long clock) { 
		if (!active) {
			return null;
		}
		int index = (int)(clock % capacity);
		try {
			// getAndSet empties the slot in the same step that reads it, so an element is handed
			// to exactly one caller.
			E result = buffers.getAndSet(index, null);
			if (result == null) {
				// The slot is read again after registering, because a put that landed between the
				// first read and the registration would not have seen this consumer.
				boolean success = parkedConsumers.compareAndSet(index, null, Thread.currentThread());
				assert(success);
				result = buffers.getAndSet(index, null);
				while (true) {
					if (result != null) {
						parkedConsumers.set(index, null);
						break;
					}
					park();
					result = buffers.getAndSet(index, null);
				}
			}
			return result;
		} catch (InterruptedException ex) {
			return null;
		} finally {
			// Wakes a producer that may be waiting for this slot to empty, whether or not an
			// element was taken.
			Thread waiting = parkedProducers.get(index); 
			if (waiting != null) {
				LockSupport.unpark(waiting);
			}
		}
	}

	/**
	 * Retrieves an element from the queue for the given clock without
	 * blocking, returning `null` if none is currently queued for this
	 * clock.
	 * @param clock the requested clock.
	 * @return the head of this queue for the given clock,
	 * or `null` if there is no such element.
	 */
	public E poll (long clock) { 
		int index = (int)(clock % capacity);
		E result = buffers.getAndSet(index, null);
		// A producer is only woken when something was actually removed, since an empty slot gives
		// it nothing new.
		if (result != null) {
			Thread waiting = parkedProducers.get(index); 
			if (waiting != null) {
				LockSupport.unpark(waiting);
			}
		}
		return result;
	}

	/**
	 * A bounded park means a missed unpark delays a waiter by at most ten seconds instead of
	 * forever.
	 */
	private void park() throws InterruptedException {
		if (active) {
			LockSupport.parkNanos(1000000000L*10);
		} else {
			throw new InterruptedException();
		}
	}

	/**
	 * Deactivates the queue and unblocks all waiting calls
	 * to {@link #take(long)} and {@link #put(long, Object)}.
	 * After calling this method, calls to these methods will
	 * always return `null` and do nothing, respectively.
	 */
	public void dispose() {
		// Cleared before the waiters are woken, so that each woken thread sees the flag in park()
		// and leaves.
		active = false;
		Thread t;
		for (int i = 0; i < capacity; i++) {
			t = parkedConsumers.get(i);
			if (t != null) {
				LockSupport.unpark(t);
			}
			t = parkedProducers.get(i);
			if (t != null) {
				LockSupport.unpark(t);
			}
		}
	}
}
