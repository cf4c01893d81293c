package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.concurrent.ThreadPool;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ProfiledSerialAccumulator<E> implements ISerialAccumulatorEx<E> {

	private final ThreadPool threadPool;

	private final String name;
	private final Object userData;

	private int capacity;
	private final Object nextClock = new Monitor("nextClock");
	private final AtomicInteger nbWaiters = new AtomicInteger();

	/** Elements with the right clock to ensure serial execution */
	private AtomicReferenceArray<ClockedWork<E>> waitQueue;

	private final AtomicLong clock = new AtomicLong(0);

	private final ThreadLocal<Long> threadClock = new ThreadLocal<Long>();

	// Profiling related stuff

	private final AtomicLong nbImmediate = new AtomicLong();
	private final AtomicLong nbTotal = new AtomicLong();
	private final AtomicLong nbOverflows = new AtomicLong();

	private final AtomicLong parallelTime = new AtomicLong();
	private final AtomicLong serialTime = new AtomicLong();
	private final AtomicLong enterTime = new AtomicLong();
	private final AtomicLong leaveTime = new AtomicLong();
	private final AtomicLong blockedTime = new AtomicLong();

	/**
	 * End time of the calling thread's last measured phase; it starts at the first read on each
	 * thread.
	 */
	private ThreadLocal<Long> lastTime = new ThreadLocal<Long>() {
		@Override
		protected Long initialValue() {
			return System.nanoTime();
		}
	};
	
	/**
	 * Plain field updated without synchronization. Each report is printed only while it is
	 * non-zero, and it is reset afterwards.
	 */
	private long counter = 0;

	public ProfiledSerialAccumulator(ThreadPool threadPool, String name, Object userData) {
		this.threadPool = threadPool;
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

	public E enterNext(long workClock, E newWork) {
		// PROFILING
		long time1 = System.nanoTime();
		// Time since the last enter, leave or setActive counts as parallel work outside the serial
		// section.
		parallelTime.addAndGet(time1 - lastTime.get());
		counter++;
		// END PROFILING
		
		// If there is a new work at the expected clock, return
		//  immediately to avoid copying the work in the ring buffer.
		if (newWork != null) {
			// PROFILING
			nbTotal.incrementAndGet();
			// END PROFILING
			if (workClock == clock.get()) {
				// PROFILING
				nbImmediate.incrementAndGet();
				long time2 = System.nanoTime();
				enterTime.addAndGet(time2 - time1);
				lastTime.set(time2);
				// END PROFILING
				return newWork;
			}

			// If the waitQueue is full, wait until a slot is available
			if (workClock >= clock.get() + capacity) {
				// PROFILING
				nbOverflows.incrementAndGet();
				// END PROFILING
				nbWaiters.incrementAndGet();
				boolean interrupted = false;
				try {
					synchronized (nextClock) {
						while (workClock >= clock.get() + capacity) {
							try {
								nextClock.wait();
								// OPTIMIZATION: we could change the clock to anticipate the current item on this thread
								//  if we have detected that our situation has clock skew.
								// But we would have to modify the ClockedWork instead of adding a new one.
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
				// PROFILING
				long time2 = System.nanoTime();
				blockedTime.addAndGet(time2 - time1);
				// Blocking time is excluded from the enter time that follows.
				time1 = time2;
				// END PROFILING
			}

			// Copy the new work to the ring buffer
			int index = (int)(workClock % capacity);
			boolean success = waitQueue.compareAndSet(index, null, new ClockedWork<E>(workClock, newWork));
			assert success: "Clock skew larger than circular waitQueue size";
		}

		// Returns before the modulo by zero below; it counts nothing for this call.
		if(capacity == 0) return null;

		// Look in the waitQueue for the right clock
		// The loop here is to handle the case where our index
		//  was overwritten by a new enterNext() between the
		//  getAndSet() and the compareAndSet() below.
		while(true) {
			// CAS loop here
			long curClock = clock.get();
			int topIndex = (int)(curClock % capacity);
			ClockedWork<E> top = waitQueue.getAndSet(topIndex, null);
			if(top == null) {
				// PROFILING
				long time2 = System.nanoTime();
				enterTime.addAndGet(time2 - time1);
				lastTime.set(time2);
				// END PROFILING
				return null;
			}
			if(top.getClock() == curClock) {
				// PROFILING
				long time2 = System.nanoTime();
				enterTime.addAndGet(time2 - time1);
				lastTime.set(time2);
				// END PROFILING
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
		// PROFILING
		long time1 = System.nanoTime();
		// Time since entry counts as serial work done inside the section.
		serialTime.addAndGet(time1 - lastTime.get());
		// END PROFILING
		
		this.clock.incrementAndGet();
		if(nbWaiters.get() > 0) {
			synchronized (nextClock) {
				nextClock.notifyAll();
			}
		}
		
		// PROFILING
		long time2 = System.nanoTime();
		leaveTime.addAndGet(time2 - time1);
		lastTime.set(time2);
		// END PROFILING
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
		long time = System.nanoTime();
		// Deactivating closes the current parallel span; activating only restarts the timer.
		if(!value) parallelTime.addAndGet(time - lastTime.get());
		lastTime.set(time);
	}

	@Override
	public synchronized void clearClock() {
		// These are not necessary but are here to save memory
		threadClock.remove();
		
		if(counter > 0) { 
			// PROFILING
			int nbThreads = Math.min(Runtime.getRuntime().availableProcessors(), threadPool.getPoolSize());
			parallelTime.set(parallelTime.get()/nbThreads);
			enterTime.set(enterTime.get()/nbThreads);
			leaveTime.set(leaveTime.get()/nbThreads);
			blockedTime.set(blockedTime.get()/nbThreads);
			serialTime.set(serialTime.get()/nbThreads);
			
			System.out.println("SerialAccumulator \"" + name + "\" (capacity: " + capacity + ") statistics:");
			DecimalFormat formatter = new DecimalFormat("#,##0");
			DecimalFormat ratioFtr = new DecimalFormat("#,##0.00");
			long totalTime = parallelTime.get() + blockedTime.get() + serialTime.get() + enterTime.get() + leaveTime.get();
			long runningTime = parallelTime.get() + serialTime.get() + enterTime.get() + leaveTime.get();
			System.out.println(MessageFormat.format(" Active time:    {0}ns", formatter.format(totalTime/counter)));
			System.out.println(MessageFormat.format("   Blocked time: {0}ns ({1}%)", formatter.format(blockedTime.get()/counter), ratioFtr.format(blockedTime.get()*100d/totalTime)));
			System.out.println(MessageFormat.format("   Outside time: {0}ns ({1}%)", formatter.format((parallelTime.get() + enterTime.get())/counter), ratioFtr.format((parallelTime.get() + enterTime.get())*100d/totalTime)));
			System.out.println(MessageFormat.format("     Enter time: {0}ns ({1}%)", formatter.format(enterTime.get()/counter), ratioFtr.format(enterTime.get()*100d/(parallelTime.get() + enterTime.get()))));
			System.out.println(MessageFormat.format("   Inside time:  {0}ns ({1}%)", formatter.format((serialTime.get() + leaveTime.get())/counter), ratioFtr.format((serialTime.get() + leaveTime.get())*100d/totalTime)));
			System.out.println(MessageFormat.format("     Leave time: {0}ns ({1}%)", formatter.format(leaveTime.get()/counter), ratioFtr.format(leaveTime.get()*100d/(serialTime.get() + leaveTime.get()))));
			// Speedup limit if only the time inside the serial section and in enter and leave were
			// serial.
			System.out.println(MessageFormat.format(" Optimal ratio: {0}", ratioFtr.format((double)runningTime/(serialTime.get() + enterTime.get() + leaveTime.get()))));
			// Measured speedup; blocked time lowers it compared with the optimal ratio.
			System.out.println(MessageFormat.format(" Actual ratio:  {0}", ratioFtr.format((double)runningTime*nbThreads/totalTime)));
			long nbDelegates = nbTotal.get() - nbImmediate.get();
			// Delegates are works that were queued because they were not next on arrival.
			System.out.println(MessageFormat.format("  -Delegates:  {0} / {1} ({2}%)", nbDelegates, nbTotal.get(), nbDelegates*100d/nbTotal.get()));
			System.out.println(MessageFormat.format("  -Overflows:  {0} / {1} ({2}%)", nbOverflows.get(), nbTotal.get(), nbOverflows.get()*100d/nbTotal.get()));
			
			// Accumulate the total scheduling and resync times across all accumulators
			scheduleTime += (enterTime.get() + leaveTime.get())*nbThreads;
			resyncTime += blockedTime.get()*nbThreads;
			
			// The next report counts from here.
			counter = 0;
			parallelTime.set(0);
			enterTime.set(0);
			leaveTime.set(0);
			blockedTime.set(0);
			serialTime.set(0);
		}
		// END PROFILING
	}

	public static long resyncTime;

	public static long scheduleTime;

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
