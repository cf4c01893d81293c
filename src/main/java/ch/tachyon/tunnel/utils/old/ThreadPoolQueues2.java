/*
 * Holds a thread pool's pending tasks in three tiers that poll serves in order: per-section heaps
 * of serial tasks whose head can run, then a front queue, then a back queue. Each tier has its own
 * atomic size counter and capacity. Full producers wait on notFull and empty consumers wait on
 * notEmpty, both under one shared lock, and waiter counters let signallers skip the lock when
 * nobody waits. When every pool thread waits for work, inactive fires, which awaitIdle waits for
 * before logging peaks and wait counts.
 */
package ch.tachyon.tunnel.utils.old;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Utils;
import ch.tachyon.tunnel.utils.numa.Heap15;
import ch.tachyon.tunnel.utils.numa.Heap16;
import ch.tachyon.tunnel.utils.numa.IHeap;
import ch.tachyon.tunnel.utils.numa.SerialTask;
import ch.tachyon.tunnel.utils.numa.Task0;
import ch.tachyon.tunnel.utils.numa.ThreadPool0;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ThreadPoolQueues2 {
	private final int parallelCapacity;
	private final ConcurrentLinkedQueue<Task0> backQueue = new ConcurrentLinkedQueue<Task0>();
	private final ConcurrentLinkedQueue<Task0> frontQueue = new ConcurrentLinkedQueue<Task0>();
	private final AtomicInteger backSize = new AtomicInteger();
	private final AtomicInteger notEmptyWaiters = new AtomicInteger();
	private final AtomicInteger notFullWaiters = new AtomicInteger();
	private final Lock lock = new ReentrantLock();
	private final Condition notFull = lock.newCondition();
	private final Condition notEmpty = lock.newCondition();
	private final Condition inactive = lock.newCondition();
	private final int frontQueueCapacity;
	private final AtomicInteger frontSize = new AtomicInteger(0);
	private final AtomicInteger maxFrontSize = new AtomicInteger(0);
	private final int serialCapacity;
	private final AtomicInteger serialSize = new AtomicInteger(0);
	private final AtomicInteger maxSerialSize = new AtomicInteger(0);
	/**
	 * Keys compare by identity, since ConcurrentSerialSection keeps Object's equals and hashCode.
	 */
	private final ConcurrentHashMap<ConcurrentSerialSection, IHeap<SerialTask>> serialMap = new ConcurrentHashMap<ConcurrentSerialSection, IHeap<SerialTask>>(16, 0.75f, 1);
	private final AtomicInteger nbTotal = new AtomicInteger(0);
	private final AtomicInteger nbUnderflows = new AtomicInteger(0);
	private final AtomicInteger nbFrontOverflows = new AtomicInteger(0);
	private final AtomicInteger nbSerialOverflows = new AtomicInteger(0);
	
	
	public ThreadPoolQueues2(final int parallelCapacity, final int frontCapacity, final int serialCapacity) {
		this.parallelCapacity = parallelCapacity;
		this.frontQueueCapacity = frontCapacity;
		this.serialCapacity = serialCapacity;
	}
	
	/**
	 * Called from take with the lock held, which both the signalAll on inactive and the await
	 * need. When this thread brings the waiter count up to the pool size, awaitIdle is woken.
	 */
	private void waitNotEmpty() {
		final int newValue = this.notEmptyWaiters.incrementAndGet();
		if (newValue >= ThreadPool0.getPoolSize()) {
			this.inactive.signalAll();
		}
		// Checked again once registered: a task added before that sent no signal.
		if (this.backQueue.isEmpty() && this.frontQueue.isEmpty()) {
			this.notEmpty.awaitUninterruptibly();
		}
		this.notEmptyWaiters.getAndDecrement();
	}
	
	private void notifyNotEmpty() {
		if (this.notEmptyWaiters.get() > 0) {		// only try locking and signaling if someone is actually waiting, to avoid calling lock()/unlock() too often
			this.lock.lock();
			try {
				this.notEmpty.signal();
			} finally {
				this.lock.unlock();
			}
		}
	}
	
	/**
	 * Must be called with the lock held; the counter lets notifyNotFull skip locking while nobody
	 * waits.
	 */
	private void waitNotFull() {
		this.notFullWaiters.getAndIncrement();
		this.notFull.awaitUninterruptibly();
		this.notFullWaiters.getAndDecrement();
	}
	
	/**
	 * Wakes every waiting producer, since each waits for the room of its own kind of task.
	 */
	private void notifyNotFull() {
		if (this.notFullWaiters.get() > 0) {
			this.lock.lock();
			try {
				this.notFull.signalAll();
			} finally {
				this.lock.unlock();
			}
		}
	}

	/**
	 * The first offer runs without the lock; only if the back queue is full is the lock taken, the
	 * offer retried, and the thread parked until a consumer frees room.
	 */
	public void put(final Task0 task) throws InterruptedException {
		boolean success = this.offer(task);
		if (!success) {
			this.lock.lock();
			try {
				success = this.offer(task);
				while (!success) {
					this.waitNotFull();
					success = this.offer(task);
				}
			} finally {
				this.lock.unlock();
			}
		}
	}

	protected boolean offer(final Task0 task) {
		// The increment reserves a slot before the task is added, so concurrent offers cannot pass
		// the capacity together. With capacity 4 and 4 reserved, the next call sees 5, gives the
		// slot back and returns false.
		final int newSize = this.backSize.incrementAndGet();
		if (newSize > this.parallelCapacity) {
			this.backSize.decrementAndGet();
			return false;
		} else {
			this.backQueue.add(task);
			this.notifyNotEmpty();
			this.nbTotal.incrementAndGet();
			return true;
		}
	}
	
	public void putFront(final Task0 task) {
		// Loops because producers of every tier are woken whenever any slot frees, so the freed
		// room may belong to another tier.
		while (this.frontSize.get() >= this.frontQueueCapacity) {
			this.lock.lock();
			try {
				this.waitNotFull();
			} finally {
				this.lock.unlock();
			}
		}
		final int oldSize = this.frontSize.getAndIncrement();
		// Raises the peak only when the size steps past it by one: with peak 3, going from 3 to 4
		// sets 4, while going from 2 to 3 leaves it at 3.
		this.maxFrontSize.compareAndSet(oldSize, oldSize+1);
		this.frontQueue.add(task);
		this.notifyNotEmpty();
	}
	
	public void addSerial(final SerialTask task) {
		while (this.serialSize.get() >= this.serialCapacity) {
			this.lock.lock();
			try {
				this.waitNotFull();
			} finally {
				this.lock.unlock();
			}
		}
		final int newSize = this.serialSize.incrementAndGet();
		this.maxSerialSize.compareAndSet(newSize-1, newSize);
		
		final ConcurrentSerialSection section = task.getSerialSection();
		IHeap<SerialTask> queue = this.serialMap.get(section);
		// Two threads may create a heap for a new section at once; putIfAbsent keeps the first,
		// and the other thread adds to that one so no task lands in a discarded heap.
		if (queue == null) {
			if (Utils.isBelowJava16()) {
				queue = new Heap15<SerialTask>();
			} else {
				queue = new Heap16<SerialTask>();
			}
			final IHeap<SerialTask> previous = this.serialMap.putIfAbsent(section, queue);
			if (previous != null) {
				queue = previous;
			}
		}
		queue.add(task);
		this.notifyNotEmpty();
	}
	
	public Task0 take() throws InterruptedException {
		Task0 result = this.poll();
		if (result == null) {
			this.lock.lock();
			try {
				result = this.poll();
				while (result == null) {
					// A miss while serial tasks are pending means none of them could run yet;
					// otherwise every tier was empty.
					if (this.serialSize.get() > 0) {
						this.nbSerialOverflows.getAndIncrement();
					} else {
						this.nbUnderflows.getAndIncrement();
					}
					this.waitNotEmpty();
					result = this.poll();
				}
			} finally {
				this.lock.unlock();
			}
		}
		return result;
	}
	
	public Task0 poll() {
		for (IHeap<SerialTask> queue : this.serialMap.values()) {
			// Peeking first leaves a heap untouched when its head cannot run. Another thread may
			// poll between the peek and pollFirst, so canRun is checked again and a task that
			// cannot run is put back.
			final SerialTask peekedTask = queue.peekFirst();
			if (peekedTask != null && peekedTask.canRun()) {
				final SerialTask polledTask = queue.pollFirst();
				if (polledTask != null) {
					if (polledTask.canRun()) {
						this.serialSize.decrementAndGet();
						this.notifyNotFull();
						return polledTask;
					} else {
						queue.add(polledTask);
					}
				}
			}
		}
		
		Task0 result = this.frontQueue.poll();
		if (result != null) {
			this.frontSize.decrementAndGet();
			this.notifyNotFull();
			return result;
		}
		// Returns null when no tier has a task to hand out.
		result = this.backQueue.poll();
		if (result != null) {
			this.backSize.decrementAndGet();
			this.notifyNotFull();
		}
		return result;
	}

	public int size() {
		// Counts only the back queue; front and serial tasks are not included.
		return this.backQueue.size();
	}
	
	public void awaitIdle() {
		this.lock.lock();
		try {
			// Waits until every pool thread is parked in waitNotEmpty; an interrupt ends the wait
			// and skips the logging.
			while (this.notEmptyWaiters.get() < ThreadPool0.getPoolSize()) {
				try {
					this.inactive.await();
				} catch (final InterruptedException ex) {
					// The wait is given up, and the interrupt is kept for the caller.
					Thread.currentThread().interrupt();
					return;
				}
			}
		} finally {
			this.lock.unlock();
		}
		
		Debug.warn("Max front size: {0} / {1}", this.maxFrontSize.get(), this.frontQueueCapacity);
		Debug.warn("Max serial size: {0} / {1}", this.maxSerialSize.get(), this.parallelCapacity + this.serialCapacity + this.frontQueueCapacity + ThreadPool0.getPoolSize() - 1);
		// The ratios are computed in double, so with no task ever offered they print as NaN.
		Debug.warn("Nb underflows: {0} / {1}: {2}%", this.nbUnderflows.get(), this.nbTotal.get(), this.nbUnderflows.get() * 100.0 / this.nbTotal.get());
		Debug.warn("Nb front overflows: {0} / {1}: {2}%", this.nbFrontOverflows.get(), this.nbTotal.get(), this.nbFrontOverflows.get() * 100.0 / this.nbTotal.get());
		Debug.warn("Nb serial overflows: {0} / {1}: {2}%", this.nbSerialOverflows.get(), this.nbTotal.get(), this.nbSerialOverflows.get() * 100.0 / this.nbTotal.get());
	}

	/**
	 * The size counters follow the queues, and producers waiting for room are woken.
	 */
	public void clear() {
		this.backQueue.clear();
		this.frontQueue.clear();
		this.serialMap.clear();
		this.backSize.set(0);
		this.frontSize.set(0);
		this.serialSize.set(0);
		this.notifyNotFull();
	}

}
