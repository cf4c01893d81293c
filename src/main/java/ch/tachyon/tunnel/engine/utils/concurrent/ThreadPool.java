package ch.tachyon.tunnel.engine.utils.concurrent;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadPool {
	
	private int poolSize;
	private int queueSize;

	private ConcurrentLinkedBlockingQueue<Task> taskQueue;

	private Object queueLock = new Monitor("ThreadPool.lock");
	
	
	private Thread[] poolThreads;
	private volatile boolean active = true;
	
	private List<TaskFactory> taskFactories;
	private ThreadLocal<TaskFactory> curFactory = new ThreadLocal<TaskFactory>();
	private List<Queue<Task>> executeByEachQueue;

	public ThreadPool(String name) {
		this(name, -1);
	}
	
	public ThreadPool(String name, int nbThreads) {
		active = true;
		
		if (nbThreads <= 0)
			nbThreads = Runtime.getRuntime().availableProcessors();

		// With one thread no workers are started (poolSize 0), and every submit method runs the
		// task on the calling thread.
		poolSize  = nbThreads > 1 ? nbThreads : 0;
		
		queueSize = getDefaultQueueSize(nbThreads);

		taskQueue = new ConcurrentLinkedBlockingQueue<Task>(queueSize, false);
		
		executeByEachQueue = new ArrayList<Queue<Task>>(poolSize);
		for (int i = 0; i < poolSize; i++)
			executeByEachQueue.add(new ConcurrentLinkedQueue<Task>());
		
		poolThreads = new Thread[poolSize];
		for (int i = 0; i < poolThreads.length; i++) {
			Thread t = new PoolThread(i, this);
			poolThreads[i] = t;
			t.setName(name + " Thread " + i);
			t.start();
		}
	}

	/**
	 * Returns the default queue size for a particular number of threads
	 */
	public static int getDefaultQueueSize(int nbThreads) {
		// For example, 4 threads give a queue capacity of 14.
		return nbThreads + 10;
	}
	
	/**
	 * Registers a task that is run repeatedly by the pool threads whenever
	 * the task queue has room left.
	 */
	public void addTaskFactory(Task task) {
		if (!isMultiCore())
			throw new IllegalStateException("Task factories are not supported when only one CPU core is used");
		
		synchronized (this)	 {
			if (taskFactories == null)
				taskFactories = new CopyOnWriteArrayList<TaskFactory>();
			taskFactories.add(new TaskFactory(task));
		}
		// Factories run on the caller's thread as well, so the new factory may produce tasks
		// before this method returns.
		processFactories();
	}

	/**
	 * Unregisters a task factory.
	 * @return true if the task was registered
	 */
	public synchronized boolean removeTaskFactory(Task task) {
		if (taskFactories == null)
			return false;
		boolean result = taskFactories.remove(new TaskFactory(task));
		if (taskFactories.isEmpty())
			taskFactories = null;
		return result;
	}
	
	/**
	 * Removes the currently running task factory. This can only be 
	 * invoked while the task factory is being executed.
	 */
	public synchronized void removeSelfTaskFactory() {
		if (taskFactories == null)
			return;
		TaskFactory factory = curFactory.get();
		if (factory == null)
			throw new IllegalStateException("Not running a task factory");
		taskFactories.remove(factory);
		if (taskFactories.isEmpty())
			taskFactories = null;
	}

	static class TaskFactory  {
		public final Task task;
		public final AtomicBoolean used = new AtomicBoolean(false);

		public TaskFactory(Task task) {
			this.task = task;
		}
		
		@Override
		public int hashCode() {
			return task.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			// The cast is unchecked, so comparing with anything other than a TaskFactory throws
			// ClassCastException.
			TaskFactory other = (TaskFactory) obj;
			return this.task.equals(other.task);
		}
	}

	class PoolThread extends Thread {
		final int index;
		final ThreadPool pool;
		
		public PoolThread(int index, ThreadPool pool) {
			this.index = index;
			this.pool = pool;
		}
		
		@Override
		public void run() {
			// A task or factory that throws is reported, and the worker goes on with the next one.
			while (active) {
				try {
					processTask(index, true);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void processTask(int index, boolean wait) {
		processFactories();
		//first try a non-blocking approach
		Task task = pollTask(index);
		if (task == null) {
			if (wait) {
				// The queue is polled again while holding queueLock. Submitters notify under the
				// same lock, so a task queued after the first poll still wakes this thread.
				synchronized (queueLock) {
					//waits until notified
					task = pollTask(index);
					while (task == null) {
						try {
							queueLock.wait();
						} catch (InterruptedException ex) {
							// dispose clears active and then interrupts, so an interrupt while
							// active is false ends the worker.
							if (!active)
								return;
							else
								ex.printStackTrace();
						}
						task = pollTask(index);
					}
				}
			} else
				return;
		}
		
		try {
			task.run();
		} finally {
			task.setTerminated();
		}
	}

	private Task pollTask(int index) {
		// Per-thread tasks take priority over the shared queue, so executeByEachThread work is not
		// delayed behind shared tasks.
		Task result = pollExecuteByEach(index);
		if (result != null)
			return result;
		
		return taskQueue.poll();
	}

	private void processFactories() {
		List<TaskFactory> factories = taskFactories;
		if (factories == null)
			return;
		
		int taskQueueSize = taskQueue.size();
		
		// Factories keep running while the queue is empty or still has room for one task from each
		// factory. For example, with capacity 14 and 3 factories, they run while fewer than 11
		// tasks are queued.
		while (factories != null &&
			(taskQueueSize == 0 ||
				taskQueueSize < queueSize - factories.size())
				) 
		{
			for (TaskFactory factory : factories) {
				// The used flag ensures a factory runs on only one thread at a time; other threads
				// skip it.
				if (!factory.used.compareAndSet(false, true)) {
					continue;
				}

				curFactory.set(factory);
				try {
					factory.task.run();
				} finally {
					// Released even when the factory throws, so it still runs later.
					curFactory.remove();
					boolean success = factory.used.compareAndSet(true, false);
					assert success;
				}
				// Counts the tasks this factory is assumed to have queued, so that a full queue
				// ends the pass without rereading the size.
				taskQueueSize++;
				
				if (taskQueueSize >= queueSize) {
					break;
				}
			}
			taskQueueSize = taskQueue.size();
			factories = taskFactories;
		}
	}

	/**
	 * Retrieves a task to be executed by the thread of index {@code index}.
	 */
	private Task pollExecuteByEach(int index) {
		Queue<Task> eachTasks = executeByEachQueue.get(index);
		return eachTasks.poll();
	}

	private void execute(Task task) {
		Thread t = Thread.currentThread();
		boolean nested = t instanceof PoolThread && ((PoolThread) t).pool == this; 
		if (nested) {
			PoolThread pt = (PoolThread) t;
			// A pool thread must not block on a full queue, since it could be the only one able to
			// drain it. Instead it runs pending tasks until space frees up.
			while (!offerTask(task)) {
				processTask(pt.index, false);
			}
		} else {
			try {
				taskQueue.put(task);
				//notify threads
				synchronized (queueLock) {
					queueLock.notify();
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				// The task is still queued, and the interrupt is kept for the caller.
				execute(task);
				Thread.currentThread().interrupt();
			}
		}
	}

	private boolean offerTask(Task task) {
		boolean result = taskQueue.offer(task);
		if (!result)
			return false;
		synchronized (queueLock) {
			queueLock.notify();
		}
		return true;
	}
	
	public void executeAndWait(Task... tasks) {
		if (poolSize <= 1) {
			for (Task task : tasks)
				task.run();
			return;
		}
		
		//put to pool
		CountDownLatch latch = new CountDownLatch(tasks.length);
		for (Task task : tasks) {
			task.setLatch(latch);
			execute(task);
		}
		//waits
		waitFor(latch);
	}

	/**
	 * Submit the tasks to be executed later. A CountDownLatch is returned so
	 * one can wait for the tasks to be completed, for instance with #waitFor.
	 */
	public CountDownLatch submit(Task... tasks) {
		if (poolSize <= 1) {
			for (Task task : tasks)
				task.run();
			return null;
		}
		
		CountDownLatch latch = new CountDownLatch(tasks.length);
		for (Task task : tasks) {
			task.setLatch(latch);
			execute(task);
		}
		return latch;
	}

	public void submitAsync(Task task) {
		if (poolSize <= 1) 
			task.run();
		else
			execute(task);
	}
	
	/**
	 * Submits a fragment task; same as {@link #submitAsync(Task)}.
	 */
	public void submitFragment(Task task) {
		submitAsync(task);
	}

	public void waitFor(CountDownLatch latch) {
		if (latch == null)
			return;
		
		Thread t = Thread.currentThread();
		boolean nested = t instanceof PoolThread && ((PoolThread) t).pool == this; 
		try {
			if (nested) {
				PoolThread pt = (PoolThread) t;
				// A nested wait keeps executing queued tasks rather than blocking, so the tasks it
				// is waiting on can still run when every worker is busy waiting.
				while (!latch.await(0, TimeUnit.NANOSECONDS)) {
					processTask(pt.index, false);
				}
			} else {
				latch.await();
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			// The tasks still run: they are waited for, and the interrupt is kept for the caller.
			waitFor(latch);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Returns once a task queued after all currently queued tasks has run.
	 * This method won't guarantee happen-before relationship with previously
	 * queued tasks, since these might still be executed by another thread.
	 */
	public void waitForCurrentlyQueuedTasks() {
		final CountDownLatch latch = new CountDownLatch(1);
		
		Task end = new Task() {
			
			@Override
			public void run() {
				latch.countDown();
			}
		};
		submitAsync(end);
		
		try {
			latch.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			// The end task still runs: it is waited for, and the interrupt is kept.
			waitFor(latch);
			Thread.currentThread().interrupt();
		}
		
	}

	public int getPoolSize() {
		return Math.max(1, poolSize);
	}
	
	public boolean isMultiCore() {
		if (poolSize > 1)
			return true;
		return false;
	}

	public int getIncommingQueueCapacity() {
		return this.queueSize;
	}
	
	public int getQueueSize() {
		return taskQueue.size();
	}
	
	public boolean isFull() {
		if (taskQueue.size() >= queueSize)
			return true;
		return false;
	}
	
	public Set<Thread> getPoolThreads() {
		if (poolSize == 0)
			return Collections.singleton(Thread.currentThread());
		return new HashSet<Thread>(Arrays.asList(poolThreads));
	}
	
	/**
	 * Executes the same {@code Runnable} on each thread within this pool.
	 * As opposed to {@code submit} methods, this method can truly be 
	 * performed only once on each thread, even if each thread is busy.
	 */
	public void executeByEachThread(final Runnable runnable) {
		if (poolSize <= 1) {
			runnable.run();
			return;
		}
		
		final CountDownLatch finishLatch = new CountDownLatch(poolSize);
		Task task = new Task() {
				@Override
				public void run() {
					runnable.run();
				};
			};
		task.setLatch(finishLatch);
		for (int i = 0; i < poolSize; i++)
			executeByEachQueue.get(i).add(task);
		synchronized (queueLock) {
			queueLock.notifyAll();
		}
		
		try {
			finishLatch.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			// Every thread still runs its task: it is waited for, and the interrupt is kept.
			waitFor(finishLatch);
			Thread.currentThread().interrupt();
		}
	}

	public void executeByEachThread(Task[] tasks) {
		// Exactly one task is required per worker, or a single task when the pool has no workers.
		if (tasks.length != Math.max(1, poolSize))
			throw new IllegalArgumentException();
		
		if (poolSize <= 1) {
			tasks[0].run();
			return;
		}
		
		final CountDownLatch finishLatch = new CountDownLatch(poolSize);
		for (int i = 0; i < poolSize; i++) {
			tasks[i].setLatch(finishLatch);
			executeByEachQueue.get(i).add(tasks[i]);
		}
		synchronized (queueLock) {
			queueLock.notifyAll();
		}
		
		try {
			finishLatch.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			// Every thread still runs its task: it is waited for, and the interrupt is kept.
			waitFor(finishLatch);
			Thread.currentThread().interrupt();
		}
	}

	public void dispose() {
		// Cleared before the interrupt so that woken workers exit their loops rather than logging
		// and waiting again.
		active = false;
		if (poolThreads != null)
			for (Thread t : poolThreads) {
				t.interrupt();
				try {
					t.join(3000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				if (t.isAlive())
					Debug.warn("Failed to stop pool thread " + t.getName());
			}
		
		poolThreads = null;
		taskQueue = null;
		executeByEachQueue = null;
	}
}
