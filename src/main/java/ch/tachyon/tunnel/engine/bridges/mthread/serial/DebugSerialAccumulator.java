package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Similar implementation as SerialAccumulatorImpl, but with
 * additional checks to detect when the SerialAccu is misused.
 * 
 * It is highly recommended to switch to this version when
 * developing a new plugin.
 */
public class DebugSerialAccumulator<E> implements ISerialAccumulatorEx<E> {

	private final String name;
	private final Object userData;

	/**
	 * Size of the ring buffer; a work may run at most capacity - 1 clocks ahead of the shared
	 * clock before its caller blocks.
	 */
	private int capacity;
	private final Object nextClock = new Monitor("nextClock");
	private final AtomicInteger nbWaiters = new AtomicInteger();

	/** Elements with the right clock to ensure serial execution */
	private AtomicReferenceArray<ClockedWork<E>> waitQueue;

	/**
	 * Clock of the work allowed in the serial section; only leaveNext() advances it, one step per
	 * work.
	 */
	private final AtomicLong clock = new AtomicLong(0);

	/**
	 * Clock of the work the calling thread is handling, set through setClock(); enterNext(E)
	 * unboxes it, so calling that before setClock() throws.
	 */
	private final ThreadLocal<Long> threadClock = new ThreadLocal<Long>();

	/** Whether the SerialAccu is active for the current thread.
	 * Calls to enterNext() and leaveNext() are only allowed while active.*/
	private final ThreadLocal<Boolean> active = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/** Whether this is the first enterNext() since setActive(true) */
	private final ThreadLocal<Boolean> firstEnter = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return true;
		}
	};

	/** Whether this the first SerialAccu of the current thread */
	private static final ThreadLocal<Boolean> firstAccu = new ThreadLocal<Boolean>();

	/** Whether we have entered the SerialAccu */
	private final AtomicBoolean entered = new AtomicBoolean(false);

	/** Previous SerialAccu that was entered by the current thread */
	private static final ThreadLocal<DebugSerialAccumulator<?>> previousAccu = new ThreadLocal<DebugSerialAccumulator<?>>();

	/** Common previous SerialAccu (from the previous element in the same thread) among
	 * all threads */
	private DebugSerialAccumulator<?> commonPreviousAccu = null;


	public DebugSerialAccumulator(String name, Object userData) {
		this.name = name;
		this.userData = userData;
	}

	public void init(int capacity) {
		waitQueue = new AtomicReferenceArray<ClockedWork<E>>(capacity);
		this.capacity = capacity;
	}

	public String getName() {
		return name;
	}

	public Object getUserData() {
		return userData;
	}

	public E enterNext(E newWork) {
		long myClock = threadClock.get();
		return enterNext(myClock, newWork);
	}

	/**
	 * Returns the work whose clock equals the shared clock, or null when that work has not arrived
	 * yet. A caller that gets a non-null result must call leaveNext() once it is done.
	 */
	public E enterNext(long workClock, E newWork) {
		assert waitQueue != null: "Missing call to init() before use";
		assert active.get(): "enterNext() invoked while serial accu is inactive.\n" +
				"The probable cause is that the calling code is not a Task submitted to the ThreadPool.";

		// If there is a new work at the expected clock, return
		//  immediately to avoid copying the work in the ring buffer.
		if (newWork != null) {
			// Fast path: the caller's own work is next, so nothing is stored and the caller enters
			// directly.
			if (workClock == clock.get()) {
				checkAfterEnter(newWork);
				return newWork;
			}

			// If the waitQueue is full, wait until a slot is available
			if (workClock >= clock.get() + capacity) {
				nbWaiters.incrementAndGet();
				boolean interrupted = false;
				try {
					synchronized (nextClock) {
						while (workClock >= clock.get() + capacity) {
							try {
								nextClock.wait();
							} catch (InterruptedException ex) {
								ex.printStackTrace();
								// The work is still queued once there is room, and the interrupt is set
								// again then.
								interrupted = true;
							}
						}
					}
				} finally {
					// Decremented in finally so leaveNext() does not keep calling notifyAll() for
					// a waiter that has left.
					nbWaiters.decrementAndGet();
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}

			// Copy the new work to the ring buffer
			int index = (int)(workClock % capacity);
			boolean success = waitQueue.compareAndSet(index, null, new ClockedWork<E>(workClock, newWork));
			assert success: "Clock skew larger than circular waitQueue size";
		}

		// With capacity 0 no slot exists and the modulo below would divide by zero.
		if(capacity == 0) { 
			afterFailedEnter();
			return null;
		}

		// Look in the waitQueue for the right clock
		// The loop here is to handle the case where our index
		//  was overwritten by a new enterNext() between the
		//  getAndSet() and the compareAndSet() below.
		while(true) {
			// CAS loop here
			long curClock = clock.get();
			int topIndex = (int)(curClock % capacity);
			// Taking the slot out atomically means only one thread can claim the work stored
			// there.
			ClockedWork<E> top = waitQueue.getAndSet(topIndex, null);
			if(top == null) {
				afterFailedEnter();
				return null;
			}
			// A slot can hold a work for a later clock that maps to the same index; that one is
			// put back below.
			if(top.getClock() == curClock) {
				assert top.getClock() == clock.get();
				checkAfterEnter(newWork);
				return top.getWork();
			}

			// ABA problem, try to restore old value
			// Note that since there is only a single producer and a single consumer,
			//  we don't have to worry about newer elements coming in and the compareAndSet()
			//  should always succeed on the first try.
			boolean success = waitQueue.compareAndSet(topIndex, null, top);
			assert success;
		}
	}

	/**
	 * Best-effort misuse checks: entry pairing, the null or non-null work rule, and a consistent
	 * order across accumulators.
	 */
	private void checkAfterEnter(E newWork) {
		boolean success = entered.compareAndSet(false, true);
		assert success: "enterNext() invoked twice without a matching leaveNext()";

		if(firstEnter.get()) {
			// The first enterNext() must be passed an actual work item.
			assert newWork != null: "First call to enterNext() must supply a non-null work argument";
		} else {
			// This is just a guess. A plugin developer may want to pass around
			//  an extra opaque work item for other purposes (e.g. tracing).
			assert newWork == null: "Subsequent calls to enterNext() must supply a null work argument";
		}
		firstEnter.set(false);

		if(newWork != null) {
			// Check that we always enter all SerialAccu's in the same order
			// Since we are not synchronized, this is only best-effort.
			DebugSerialAccumulator<?> myPrevious = previousAccu.get();
			if(commonPreviousAccu == null) {
				if(myPrevious != null)
					commonPreviousAccu = myPrevious;
			} else {
				if(myPrevious == null) {
					// This is the common case for the first element on a worker thread
				} else {
					assert myPrevious == commonPreviousAccu: "The SerialAccus are not entered by all threads in the same order.\n" +
						"Current thread entered " + myPrevious.name + " followed by " + this.name + "\n" +
						"whereas a previous thread entered " + commonPreviousAccu.name + " followed by " + this.name;

				}
			}
		}
	}

	/**
	 * Resets the per-thread state so the next enterNext() on this thread is again checked as a
	 * first entry.
	 */
	private void afterFailedEnter() {
		// Failing to enter the SerialAccu means that the
		//  current item is not associated with any plugin,
		//  so reset everything
		firstEnter.set(true);
		firstAccu.set(false);
	}

	public void leaveNext() {
		// Records this accumulator so the next one entered on this thread can check the entry
		// order.
		previousAccu.set(this);
		assert active.get(): "leaveNext() invoked while serial section is inactive " +
				"The probable cause is that the calling code is not a Task submitted to the ThreadPool.";

		boolean success = entered.compareAndSet(true, false);
		assert success: "leaveNext() invoked without a prior successful (returning non-null) call to enterNext()";

		// Releases the next clock; waiters blocked on a full buffer recheck their condition.
		clock.incrementAndGet();
		// Skips locking the monitor when nobody waits. A waiter counts itself before taking the
		// lock and rechecks the clock while holding it, so this wakeup is not lost.
		if(nbWaiters.get() > 0) {
			synchronized (nextClock) {
				nextClock.notifyAll();
			}
		}
	}

	@Override
	public long getCurrentClock() {
		assert entered.get(): "getCurrentClock() is only valid between enterNext() and leaveNext()";
		return clock.get();
	}

	public long getMyClock() {
		// firstAccu is null until setActive(true) runs on this thread, and then unboxing it
		// throws.
		if(!firstAccu.get())
			Debug.warn("getMyClock() invoked on an SerialAccu that is not the first one.\n" +
				   "This is rarely correct, in general you should use the result of " +
				   "getCurrentClock() in the previous SerialAccu instead.");
		return threadClock.get();
	}

	public void setClock(long clock) {
		threadClock.set(clock);
	}

	@Override
	public void setActive(boolean value) {
		boolean previous = active.get();
		assert previous != value: "setActive(" + value + ") was invoked but active status was already " + value;
		active.set(value);
		if(value) firstAccu.set(true);
		else previousAccu.set(null);
	}

	@Override
	public void clearClock() {
		// These are not necessary but are here to save memory
		threadClock.remove();
		previousAccu.remove();
		// Make sure that the next enterNext() sequence will be detected as first
		active.remove();
		firstEnter.remove();
		// Note if images are reprocessed with the same thread, we can no longer rely
		//  on the same order to detect problems.
		commonPreviousAccu = null;
	}

	/**
	 * Pairs a work with its clock so a slot shared by several clocks can be told apart.
	 */
	static class ClockedWork<E> implements Comparable<ClockedWork<E>> {
		private final long clock;
		private final E work;

		public ClockedWork(long clock, E work) {
			this.clock = clock;
			this.work = work;
		}

		public long getClock() { return clock; }
		public E getWork() { return work; }

		@Override
		public int compareTo(ClockedWork<E> other) {
			if(clock < other.clock) return -1;
			else if(clock > other.clock) return 1;
			else { assert this == other: "Two works with the same clock " + clock + " were submitted"; return 0; }
		}
	}
}
