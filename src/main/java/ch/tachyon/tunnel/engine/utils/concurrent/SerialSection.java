package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public class SerialSection {
	
	private AtomicLong clock = new AtomicLong(0);
	private final AtomicReference<Thread>[] waiters;
	private final int queueSize;
	private final long mask;
	
	
	@SuppressWarnings("unchecked")
	public SerialSection(ThreadPool threadPool) {
		int poolSize = threadPool.getPoolSize();
		// Rounds the pool size up to a power of two so that "& mask" works as a modulo. For
		// example, 6 threads give qs = 8 and mask = 7.
		int qs = 1;
		while (qs < poolSize)
			qs *= 2;
		queueSize = qs;
		mask = qs - 1;
		waiters = new AtomicReference[queueSize];
		for (int i = 0; i < waiters.length; i++)
			waiters[i] = new AtomicReference<Thread>(null);
	}
	
	/**
	 * Enters the serial section. This method should eventually be followed
	 * by {@link #leaveSerialSection()}, while making sure that no other threads calls
	 * the same method before leaving. 
	 */
	public void enterSerialSection(long threadClock) {
		//check if it is my turn
		if (threadClock == clock.get())
			return;
		
		//add myself to the queue 
		int index = (int) (threadClock & mask);
		waiters[index].set(Thread.currentThread());
		
		//do actual waiting
		while (threadClock != clock.get())
			LockSupport.park();
		
		//resets my slot
		waiters[index].set(null);

	}
	
	/**
	 * Lets the next thread in the queue continue its execution.
	 */
	public void leaveSerialSection() {
		//update clock
		long nextClock = clock.incrementAndGet();
		int index = (int) (nextClock & mask);
		Thread next = waiters[index].get();
		if (next != null)
			LockSupport.unpark(next);
	}

	public void sync(long threadClock) {
		// Waits for this thread's turn and then passes the turn on at once, acting purely as an
		// ordering barrier.
		enterSerialSection(threadClock);
		leaveSerialSection();
	}
}
