/*
 * Orders threads through a serial section by their per-thread clocks and records where they spend
 * their time around it. A shared clock names whose turn it is. A waiting thread parks in a ring
 * slot picked by its clock, and the leaving thread increments the shared clock and unparks whoever
 * waits in the next slot. Nanosecond intervals accumulate in shared counters for inactive,
 * parallel, entering, blocked, serial and leaving time. clearClock prints per-entry averages and
 * ratios, adds to the static totals and resets the counters.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 *  Measure the time spent in each SerialSection.
 */
public class ProfiledSerialSection implements ISerialSectionExt {
	private final ThreadPool threadPool;
	/**
	 * Shared turn counter: a thread passes only when it equals that thread's own clock. clearClock
	 * does not reset it.
	 */
	private AtomicLong clock = new AtomicLong(0);
	private final AtomicReference<Thread>[] waiters;
	private final int queueSize;
	private final long mask;
	
	protected final ThreadLocal<Long> threadClocks = new ThreadLocal<Long>();
	protected final String name;
	protected final Object userData;
	private AtomicLong waitTime = new AtomicLong(0);
	private AtomicLong enterTime = new AtomicLong(0);
	private AtomicLong leaveTime = new AtomicLong(0);
	private AtomicLong blockedTime = new AtomicLong(0);
	private AtomicLong serialTime = new AtomicLong(0);
	private AtomicLong parallelTime = new AtomicLong(0);
	/**
	 * Holds the time of this thread's last recorded event, starting at its first use; each method
	 * charges the time since then to one counter.
	 */
	private ThreadLocal<Long> lastTime = new ThreadLocal<Long>() {
		@Override
		protected Long initialValue() {
			return Long.valueOf(System.nanoTime());
		}
	};
	/**
	 * Counts entries since the last report and serves as the divisor for per-entry averages.
	 */
	private long counter = 0;

	// Static aggregated time
	public static long resyncTime = 0;
	public static long scheduleTime = 0;
	
	public ProfiledSerialSection(ThreadPool threadPool, String name, Object userData) {
		this.threadPool = threadPool;
		this.name = name;
		this.userData = userData;
		
		int poolSize = threadPool.getPoolSize();
		// The ring size is the smallest power of two at least the pool size, so clock & mask picks
		// a slot; for example, 6 threads give 8 slots and mask 7.
		int qs = 1;
		while (qs < poolSize) qs *= 2;
		queueSize = qs;
		mask = queueSize-1;
		waiters = new AtomicReference[queueSize];
		for (int i=0; i<waiters.length; i++)
			waiters[i] = new AtomicReference<Thread>(null);
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getUserData()
	 */
	@Override
	public Object getUserData()
	{
		return userData;
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getUserData(java.lang.Class)
	 */
	@Override
	public <E> E getUserData(Class<E> expectedType) {
		if (userData == null)
			return null;
		if (expectedType.isInstance(userData))
			return expectedType.cast(userData);
		throw new ClassCastException("Cannopt cast "+ userData.getClass() + " to " + expectedType);
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#setActive(boolean)
	 */
	@Override
	public void setActive(boolean value) {
		long time = System.nanoTime();
		// Becoming active ends an inactive stretch, counted as wait time, while becoming inactive
		// ends a stretch counted as parallel time.
		if (value)
			waitTime.addAndGet(time - lastTime.get());
		else
			parallelTime.addAndGet(time - lastTime.get());
		lastTime.set(time);
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#enterSerialSection()
	 */
	@Override
	public void enterSerialSection() {
		long time1 = System.nanoTime();
		parallelTime.addAndGet(time1 - lastTime.get());
		long threadClock = threadClocks.get();
		int index = (int)(threadClock & mask);
		// The thread registers before reading the shared clock. A leaver that increments the clock
		// afterwards therefore finds this thread to unpark, and an increment that came earlier is
		// seen by the loop test.
		waiters[index].set(Thread.currentThread());
		// Loops because park can return without an unpark; parked intervals go to blockedTime and
		// the checks between them to enterTime.
		while (threadClock != clock.get()) {
			long timeW = System.nanoTime();
			enterTime.addAndGet(timeW - time1);
			LockSupport.park();
			time1 = System.nanoTime();
			blockedTime.addAndGet(time1 - timeW);
		}
		counter++;
		waiters[index].set(null);
		long time2 = System.nanoTime();
		enterTime.addAndGet(time2 - time1);
		lastTime.set(time2);
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#leaveSerialSection()
	 */
	@Override
	public void leaveSerialSection() {
		long time1 = System.nanoTime();
		serialTime.addAndGet(time1 - lastTime.get());
		long nextClock = clock.incrementAndGet();
		int index = (int)(nextClock & mask);
		// Wakes the thread waiting for the new clock value; for example, clock 9 with mask 7 looks
		// in slot 1. An empty slot means that thread has not registered yet and will see the new
		// clock itself.
		Thread next = waiters[index].get();
		if (next != null)
			LockSupport.unpark(next);
		// Moves this thread's own clock forward so its next entry waits for the following turn.
		threadClocks.set(threadClocks.get() + 1);
		long time2 = System.nanoTime();
		leaveTime.addAndGet(time2 - time1);
		lastTime.set(time2);
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#sync()
	 */
	@Override
	public void sync() {
		enterSerialSection();
		leaveSerialSection();
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getClock()
	 */
	@Override
	public long getClock() {
		return threadClocks.get();
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#setClock(long)
	 */
	@Override
	public void setClock(long clock) {
		threadClocks.set(clock);
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#clearClock()
	 */
	@Override
	public synchronized void clearClock() {
		threadClocks.remove();
		
		// With no entries since the last report, nothing is printed and the counters keep their
		// values.
		if (counter == 0)
			return;
		
		// Totals are summed over threads, so they are divided by the number that can run at once;
		// for example, a pool of 4 on 8 processors gives 4.
		int nbThreads = Math.min(Runtime.getRuntime().availableProcessors(), threadPool.getPoolSize());
		parallelTime.set(parallelTime.get()/nbThreads);
		enterTime.set(enterTime.get()/nbThreads);
		leaveTime.set(leaveTime.get()/nbThreads);
		blockedTime.set(blockedTime.get()/nbThreads);
		serialTime.set(serialTime.get()/nbThreads);
		waitTime.set(waitTime.get()/nbThreads);
		System.out.println("SerialSection \""+name+"\" statistics:");
		DecimalFormat formatter = new DecimalFormat("#,##0");
		DecimalFormat ratioFtr = new DecimalFormat("#,##0.00");
		long totalTime = parallelTime.get()+blockedTime.get()+serialTime.get()+enterTime.get()+leaveTime.get();
		long runningTime = parallelTime.get()+serialTime.get()+enterTime.get()+leaveTime.get();
		// Inactive and active shares are taken over wait plus active time; for example, wait 100ns
		// and active 300ns give 25% inactive.
		System.out.println(MessageFormat.format(" Inactive time:  {0}ns ({1}%)", formatter.format(waitTime.get()/counter), ratioFtr.format(waitTime.get()*100.0/(waitTime.get()+totalTime))));
		System.out.println(MessageFormat.format(" Active time:    {0}ns ({1}%)", formatter.format(totalTime/counter),   ratioFtr.format(totalTime*100.0/(waitTime.get()+totalTime))));
		System.out.println(MessageFormat.format("   Blocked time: {0}ns ({1}%)", formatter.format(blockedTime.get()/counter), ratioFtr.format(blockedTime.get()*100.0/totalTime)));
		System.out.println(MessageFormat.format("   Outside time: {0}ns ({1}%)", formatter.format((parallelTime.get()+enterTime.get())/counter), ratioFtr.format((parallelTime.get()+enterTime.get())*100.0/totalTime)));
		System.out.println(MessageFormat.format("     Enter time: {0}ns ({1}%)", formatter.format(enterTime.get()/counter), ratioFtr.format(enterTime.get()*100.0/(parallelTime.get()+enterTime.get()))));
		System.out.println(MessageFormat.format("   Inside time:  {0}ns ({1}%)", formatter.format((serialTime.get()+leaveTime.get())/counter), ratioFtr.format((serialTime.get()+leaveTime.get())*100.0/totalTime)));
		System.out.println(MessageFormat.format("     Leave time: {0}ns ({1}%)", formatter.format(leaveTime.get()/counter), ratioFtr.format(leaveTime.get()*100.0/(serialTime.get()+leaveTime.get()))));
		// The optimal ratio divides running time by serial, enter and leave time. The actual ratio
		// scales running time by the thread count and divides it by active time including
		// blocking.
		System.out.println(MessageFormat.format(" Optimal ratio: {0}", ratioFtr.format((double)runningTime/(serialTime.get()+enterTime.get()+leaveTime.get()))));
		System.out.println(MessageFormat.format(" Actual ratio:  {0}", ratioFtr.format((double)runningTime*nbThreads/(totalTime))));
		// Multiplying back by nbThreads adds the undivided totals to the static aggregates.
		resyncTime += blockedTime.get()*nbThreads;
		scheduleTime += (enterTime.get()+leaveTime.get())*nbThreads;

		// The next report counts from here.
		counter = 0;
		parallelTime.set(0);
		enterTime.set(0);
		leaveTime.set(0);
		blockedTime.set(0);
		serialTime.set(0);
		waitTime.set(0);
	}
}
