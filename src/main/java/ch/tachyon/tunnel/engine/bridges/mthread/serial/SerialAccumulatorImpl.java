package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.utils.Monitor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Lets threads run works in parallel but lets only the work whose clock matches the shared clock
 * pass at a time, in clock order. Works that arrive early are parked in a ring buffer of size
 * capacity.
 */
public class SerialAccumulatorImpl<E> implements ISerialAccumulatorEx<E> {

	private final String name;
	private final Object userData;

	private int capacity;
	private final Object nextClock = new Monitor("nextClock");
	private final AtomicInteger nbWaiters = new AtomicInteger();

	/** Elements with the right clock to ensure serial execution */
	private AtomicReferenceArray<ClockedWork<E>> waitQueue;

	private final AtomicLong clock = new AtomicLong(0);

	private final ThreadLocal<Long> threadClock = new ThreadLocal<Long>();

	public SerialAccumulatorImpl(String name, Object userData) {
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
	 * Returns the work whose clock is current, or null if it has not arrived. A non-null result
	 * must be followed by leaveNext().
	 */
	public E enterNext(long workClock, E newWork) {
		// If there is a new work at the expected clock, return
		//  immediately to avoid copying the work in the ring buffer.
		if (newWork != null) {
			if (workClock == clock.get()) {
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

		// Prevents division by zero in the modulo below.
		if(capacity == 0) return null;

		// Look in the waitQueue for the right clock
		// The loop here is to handle the case where our index
		//  was overwritten by a new enterNext() between the
		//  getAndSet() and the compareAndSet() below.
		while(true) {
			// CAS loop here
			long curClock = clock.get();
			int topIndex = (int)(curClock % capacity);
			// The atomic take ensures that at most one thread claims the work in the slot.
			ClockedWork<E> top = waitQueue.getAndSet(topIndex, null);
			if(top == null) return null;
			// A slot may hold a later clock that maps to the same index; it is not ours to take.
			if(top.getClock() == curClock) {
				assert top.getClock() == clock.get();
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

	public void leaveNext() {
		// Must be called once per successful enter, or every later clock stalls.
		this.clock.incrementAndGet();
		// A waiter counts itself before locking and rechecks while holding the lock, so skipping
		// the lock when the count is zero loses no wakeup.
		if(nbWaiters.get() > 0) {
			synchronized (nextClock) {
				nextClock.notifyAll();
			}
		}
	}

	@Override
	public long getCurrentClock() {
		return clock.get();
	}

	public long getMyClock() {
		return threadClock.get();
	}

	public void setClock(long clock) {
		threadClock.set(clock);
	}

	@Override
	public void setActive(boolean value) {
	}

	@Override
	public void clearClock() {
		// These are not necessary but are here to save memory
		threadClock.remove();
	}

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
