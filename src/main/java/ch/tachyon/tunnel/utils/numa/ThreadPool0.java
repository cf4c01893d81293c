package ch.tachyon.tunnel.utils.numa;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Static pool with one daemon thread per core; on a single-core machine no threads start and tasks
 * run on the caller.
 */
public class ThreadPool0 {
	
	private static final int poolSize;
	private static final int incommingQueueCapacity;
	private static final int frontQueueCapacity;
	private static final int serialQueueCapacity;
	private static final ThreadPoolQueues0 taskQueue;
	private static final Thread[] poolThreads;
	
	private static volatile boolean active = true;
	
	static {
		final int nbCores = Runtime.getRuntime().availableProcessors();
		// Pool size 0 on one core makes every submit method run tasks inline.
		poolSize = nbCores > 1 ? nbCores : 0;
		// Cannot be 0
		incommingQueueCapacity = nbCores * 2 + 10;
		// Example: with 4 cores each capacity is 4 * 2 + 10 = 18.
		frontQueueCapacity = nbCores * 2 + 10;
		serialQueueCapacity = nbCores * 2 + 10;
		taskQueue = new ThreadPoolQueues0(incommingQueueCapacity, frontQueueCapacity, serialQueueCapacity);
		
		poolThreads = new Thread[poolSize];
		for(int i = 0; i < poolThreads.length; i++) {
			final Thread t = new PoolThread();
			t.setDaemon(true);
			poolThreads[i] = t;
			t.setName("PoolThread0-" + i);
			t.start();
		}
	}
	
	private ThreadPool0() {
		
	}
	
	private static class PoolThread extends Thread {
		
		@Override
		public void run() {
			try {
				while(active) {
					processTask(true);
				}
			} catch (Throwable ex) {
				taskQueue.dumpStatistics();
				ex.printStackTrace();
			}
		}
	}
	
	/** @param wait <code>true</code> for synchronous, <code>false</code> for asynchronous */
	static void processTask(boolean wait) {
		Task0 task = null;
		if (wait) {
			try {
				task = taskQueue.take();
			} catch (InterruptedException ex) {
				// Interrupt from dispose ends the loop quietly; otherwise task stays null and the
				// call below throws NullPointerException.
				if (!active) return;
				ex.printStackTrace();
			}
		} else {
			task = taskQueue.poll();
			if (task == null) return;
		}
		
		task.execute();
	}
	
	private static void execute(Task0 task) {
		// A pool thread must not block on a full queue, since it may be the only one able to drain
		// it.
		boolean nested = Thread.currentThread() instanceof PoolThread;
		if (nested) {
			// A thread cannot submit a task and sleep, because it may be used to run the task. The two possible behavior are:
			// 1) it should just not sleep, and in this case execute the task
			// 2) it should submit the task, and immediately take some other task to run, it will sleep only when there are no other tasks to do
			//    This behavior is this.
			while(!taskQueue.offer(task)) processTask(false);
		} else {
			try {
				taskQueue.put(task);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				// The task is still queued, and the interrupt is kept for the caller.
				execute(task);
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Chains tasks so each is submitted on completion of the previous; only the first enters the
	 * incoming queue.
	 */
	public static void submitFragment(Task0 ... tasks) {
		if (tasks.length == 0) return;
		if (poolSize <= 1) {
			for(Task0 task : tasks) {
				// Inline mode discards chaining, running each task in array order.
				task.nextTask = null;
				task.execute();
			}
			return;
		}
		
		for(int i = 0; i < tasks.length - 1; i++) {
			tasks[i].nextTask = tasks[i+1];
		}
		
		submitFirst0(tasks[0]);
	}

	public static void submitFirst(Task0 task) {
		if (poolSize <= 1) {
			task.nextTask = null;
			task.execute();
		} else {
			submitFirst0(task);
		}
	}

	private static void submitFirst0(Task0 task) {
		execute(task);
	}
	
	private static void submitFront(Task0 task) {
		taskQueue.putFront(task);
	}
	
	private static void submitSerial(SerialTask task) {
		taskQueue.addSerial(task);
	}
	
	/**
	 * Follow-ups bypass the bounded incoming queue; serial tasks go to their section heap, others
	 * to the front queue.
	 */
	static void submitNext(Task0 task) {
		assert task != null;
		if (task instanceof SerialTask) {
			submitSerial((SerialTask)task);
		} else {
			submitFront(task);
		}
	}
	
	public static int getPoolSize() {
		return Math.max(1, poolSize);
	}
	
	public static int getIncommingQueueCapacity() {
		return incommingQueueCapacity;
	}

	public static int getFrontQueueCapacity() {
		return frontQueueCapacity;
	}

	public static int getSerialQueueCapacity() {
		return serialQueueCapacity;
	}

	/**
	 * Example with 4 cores: 18 + 18 + 18 + 4 = 58; max skew adds 18 + 4 + 18 for 98.
	 */
	public static int getMaxSerialSize() {
		return incommingQueueCapacity + serialQueueCapacity + frontQueueCapacity + poolSize;
	}

	public static int getMaxSkew() {
		return getMaxSerialSize() + incommingQueueCapacity + poolSize + frontQueueCapacity;
	}

	public static int getQueueSize() {
		return taskQueue.size();
	}

	public static Set<Thread> getPoolThreads() {
		// With no worker threads tasks run on the caller, so it counts as the only pool thread.
		if (poolSize == 0) return Collections.singleton(Thread.currentThread());
		return new HashSet<Thread>(Arrays.asList(poolThreads));
	}

	public static void executeByEachThread(final Runnable runnable) {
		if (poolSize <= 1) {
			runnable.run();
			return;
		}
		
		// Each task blocks on the latch after running, so no thread can take two of these tasks;
		// all are released together.
		final CountDownLatch latch = new CountDownLatch(1);
		// A pool thread that calls this cannot take one of the tasks while it waits, so it runs the
		// runnable itself and the other threads take one task each.
		final boolean nested = Thread.currentThread() instanceof PoolThread;
		if (nested) runnable.run();
		final CountDownLatch started = new CountDownLatch(nested ? poolSize - 1 : poolSize);
		for(int i = nested ? 1 : 0; i < poolSize; i++) {
			final Task0 task = new Task0("executeByEachThread " + i) {
				public void run() {
					runnable.run();
					started.countDown();
					try {
						latch.await();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			};
			submitFirst0(task);
		}
		
		// Released once every thread holds one of the tasks.
		try {
			started.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		latch.countDown();
	}
	
	public static void awaitTermination() {
		if (poolSize <= 1) return;
		
		// Returns once every worker is waiting for work.
		taskQueue.awaitIdle();
	}
	
	public static void dispose() {
		active = false;
		for (Thread t : poolThreads) {
			t.interrupt();
			try {
				// Waits up to 3 seconds per thread; a thread still busy is left running.
				t.join(3000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
		taskQueue.clear();
	}

}
