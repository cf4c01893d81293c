package ch.tachyon.tunnel.utils.concurrent;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link ThreadPool} is a pool of long-lived worker threads that
 * run submitted tasks.
 *
 * When this class is constructed, the worker threads are
 * started. Each thread executes a <code>while(active)</code> loop, by
 * taking a task from the incomming task queue, processing the task, and
 * looping again in order to handle new tasks.
 */
public class ThreadPool {

  /**
   * Pool threads' size
   */
  private int poolSize;

  /**
   * Pool's capacity
   */
  private int queueSize;

  /**
   * The queue where we post tasks we want to be executed
   */
  private ConcurrentLinkedBlockingQueue<Task> taskQueue;

  /**
   * Array of pool threads
   */
  private Thread[] poolThreads;

  /**
   * Marks whether the pool is running
   */
  private volatile boolean active = true;

  /**
   * Registered task factories, or null when there are none
   */
  private List<Factory> taskFactories;

  /**
   * Factory currently run by the calling thread
   */
  private ThreadLocal<Factory> curFactory = new ThreadLocal<Factory>();

  /**
   * Default constructor
   */
  public ThreadPool() {
    this(-1);
  }

  /**
   * Constructor
   * @param nbThreads Number of pool threads
   */
  public ThreadPool(int nbThreads) {

    active = true;
    if (nbThreads <= 0) {
      nbThreads = Runtime.getRuntime().availableProcessors();
    }

    // A single thread gives no pool threads at all; every submission then runs in the caller's
    // thread.
    poolSize = nbThreads > 1 ? nbThreads : 0;
    // The queue holds ten more tasks than the thread count, e.g. 4 threads give a capacity of 14.
    queueSize = nbThreads + 10;

    taskQueue = new ConcurrentLinkedBlockingQueue<Task>(queueSize, false);

    poolThreads = new Thread[poolSize];
    for (int i = 0; i < poolThreads.length; i++) {
      final Thread t = new PoolThread();
      poolThreads[i] = t;
      t.setName("PoolThread-" + i);
      t.start();
    }
  }

  public void addTaskFactory(Task task) {
    // Factories are run only by pool threads and by submitters that wait, so they need a
    // multi-thread pool.
    if (!isMultiCore()) {
      throw new IllegalStateException("Task factories are not supported when only one CPU core is used");
    }
    synchronized (this) {
      if (taskFactories == null) {
        taskFactories = new CopyOnWriteArrayList<Factory>();
      }
      taskFactories.add(new Factory(task));
    }
    // Runs the factories once in the caller's thread right after registration.
    processFactories();
  }

  public synchronized boolean removeTaskFactory(Task task) {
    if (taskFactories == null) return false;
    final boolean result = taskFactories.remove(new Factory(task));
    // The list is reset to null when empty, so processFactories can skip it with one null check.
    if (taskFactories.isEmpty()) {
      taskFactories = null;
    }
    return result;
  }

  public synchronized void removeSelfTaskFactory() {
    if (taskFactories == null) return;
    final Factory factory = curFactory.get();
    if (factory == null) {
      throw new IllegalStateException("Not running a task factory");
    }
    taskFactories.remove(factory);
    if (taskFactories.isEmpty()) {
      taskFactories = null;
    }
  }

  /**
   * Equality goes by the wrapped task, so a new Factory for the same task can remove the
   * registered one.
   */
  static class Factory {
    public final Task task;
    public final AtomicBoolean used = new AtomicBoolean(false);

    public Factory(Task task) {
      this.task = task;
    }

    @Override
    public int hashCode() {
      return task.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null)   return false;
      final Factory other = (Factory) obj;
      return task.equals(other.task);
    }
  };

  /**
   * Pool thread's processing
   */
  class PoolThread extends Thread {
    public void run() {
      while (active) {
        processTask(true);
      }
    }
  }

  /**
   * Executes a task
   * @param wait True if we want to wait until the task comes
   */
  private void processTask(final boolean wait) {
    Task task = null;
    processFactories();
    if (wait) {
      try {
        task = taskQueue.take();
      } catch (InterruptedException ex) {
        // An interrupt after dispose ends the loop quietly; otherwise the thread goes on with a
        // null task.
        if (!active) return;
        ex.printStackTrace();
      }
    }
    else {
      task = taskQueue.poll();
    }
    if (task == null) {
      return;
    }

    try {
      task.run();
    } finally {
      // The latch counts down even when the task throws, so waiters are not left blocked.
      task.setTerminated();
    }
  }


  private void processFactories() {
    List<Factory> factories = taskFactories;
    if (factories == null) return;

    int taskQueueSize = taskQueue.size();
    // Factories keep running while the queue is empty or has room for one task per factory; the
    // list is reread each pass so removals end the loop.
    while (factories != null && (taskQueueSize == 0 || taskQueueSize < queueSize - factories.size())) {
      for (Factory factory : factories) {
        // The used flag lets only one thread run a given factory at a time; others skip it.
        if (!factory.used.compareAndSet(false, true)) {
          continue;
        }
        curFactory.set(factory);
        factory.task.run();
        // Cleared so removeSelfTaskFactory is legal only while a factory task runs.
        curFactory.remove();
        final boolean success = factory.used.compareAndSet(true, false);
        assert success;

        // Counts the task a factory is taken to have queued, without rereading the queue on each
        // run.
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
   * @param task Executes task
   */
  private void execute(final Task task) {
    // Check if the current thread is a pool thread or if it's another thread
    final boolean nested = Thread.currentThread() instanceof PoolThread;
    if (nested) {
      // When a thread of the pool submits a task to the pool, it must wait for space in the queue
      // so we do this while trying to execute pending tasks, or deadlocks may occur
      while (!taskQueue.offer(task)) {
        processTask(false);
      }
    }
    else {
      try {
        // The current thread is not a pool thread so submitting the task is a simple "put"
        taskQueue.put(task);
      } catch (final InterruptedException ex) {
        ex.printStackTrace();
        // The task is still queued, and the interrupt is kept for the caller.
        execute(task);
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Executes tasks by waiting for them to finish
   * @param tasks Tasks to execute
   */
  public void executeAndWait(final Task... tasks) {
    // With no pool threads the tasks run in order in the caller's thread before returning.
    if (poolSize<=1) {
      for (final Task task : tasks) {
        task.run();
      }
      return;
    }
    final CountDownLatch latch = new CountDownLatch(tasks.length);

    for (final Task task : tasks) {
      task.setLatch(latch);
      execute(task);
    }
    waitFor(latch);
  }

  /**
   * Executes tasks and returns a {@link CountDownLatch} containing all tasks
   * @param tasks Tasks to begin
   * @return Tasks' <code>latch</code>
   */
  public CountDownLatch submit(final Task... tasks) {
    if (poolSize<=1) {
      for (final Task task : tasks) {
        task.run();
      }
      // Returns null here because the tasks have already finished; waitFor accepts null.
      return null;
    }

    final CountDownLatch latch = new CountDownLatch(tasks.length);
    for (final Task task : tasks) {
      task.setLatch(latch);
      execute(task);
    }
    return latch;
  }

  /**
   * Executes task asynchronously without waiting for it to finish
   * @param task Task to begin
   */
  public void submitAsync(final Task task) {
    if (poolSize<=1) {
      task.run();
    }
    else {
      execute(task);
    }
  }

  /**
   * Submits a task asynchronously, same as {@link #submitAsync(Task)}
   * @param task Task to begin
   */
  public void submitFragment(final Task task) {
    submitAsync(task);
  }

  /**
   * Waits until the latch is equal to zero
   * @param latch {@link CountDownLatch} on which we wait
   */
  public void waitFor(final CountDownLatch latch) {
    if (latch==null) return;
    // Check if the current thread is a pool thread so we can avoid to wait while locking poolThread, as the tasks may be executed by the same thread...
    final boolean nested = Thread.currentThread() instanceof PoolThread;
    try {
      if (nested) {
        // A pool thread keeps running queued tasks while waiting, since its own waited tasks may
        // sit in the queue behind it.
        while (!latch.await(0, TimeUnit.NANOSECONDS)) {
          processTask(false);
        }
      }
      else {
        latch.await();
      }
    } catch (final InterruptedException ex) {
      ex.printStackTrace();
      // The tasks still run: they are waited for, and the interrupt is kept for the caller.
      waitFor(latch);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * @return Threads' pool's size
   */
  public int getPoolSize() {
    // Reports at least 1 even when no pool threads exist, since the caller's thread then does the
    // work.
    return Math.max(1, poolSize);
  }

  /**
   * @return True if this thread pool runs more than one pool thread
   */
  public boolean isMultiCore() {
    if (poolSize>1) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * @return Pool's capacity
   */
  public int getIncommingQueueCapacity() {
    return this.queueSize;
  }

  /**
   * @return Pool's queue's size
   */
  public int getQueueSize() {
    return this.taskQueue.size();
  }

  /**
   * @return True if the {@link #getQueueSize()} is at least {@link #getIncommingQueueCapacity()}
   */
  public boolean isFull() {
    if (taskQueue.size() >= this.queueSize) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * @return All threads that belong to this thread pool
   */
  public Set<Thread> getPoolThreads() {
    if (poolSize == 0) {
      return Collections.singleton(Thread.currentThread());
    }
    return new HashSet<Thread>(Arrays.asList(poolThreads));
  }

  private final Object eachThreadLock = new Monitor("eachThreadLock");

  /**
   * Executes a <code>runnable</code> object by every available thread in the pool.
   * @param runnable Runnable to execute
   */
  public void executeByEachThread(final Runnable runnable) {
    if (poolSize <= 1) {
      runnable.run();
      return;
    }
    // Serialised so two broadcasts cannot mix tasks and leave threads holding one of each.
    synchronized (eachThreadLock) {
      final CountDownLatch startLatch = new CountDownLatch(poolSize);
      final CountDownLatch stopLatch = new CountDownLatch(1);
      final CountDownLatch finishLatch = new CountDownLatch(poolSize);
      // A pool thread that calls this cannot take one of the tasks while it waits, so it runs the
      // runnable itself and the other threads take one task each.
      final boolean nested = Thread.currentThread() instanceof PoolThread;
      if (nested) {
        runnable.run();
        startLatch.countDown();
        finishLatch.countDown();
      }

      for (int i = nested ? 1 : 0; i < poolSize; i++) {
        // One task per pool thread; each blocks until all of them have run the runnable
        final Task task = new Task() {
          @Override
          public void run() {
            runnable.run();
            startLatch.countDown();
            // Block this thread so that it cannot take another of these tasks
            try {
              // Each thread stays blocked here, so poolSize tasks must be spread over poolSize
              // different threads.
              stopLatch.await();
            } catch (final InterruptedException ex) {
              ex.printStackTrace();
            }
            finishLatch.countDown();
          }
        };
        submitAsync(task);
      }
      // Wait until every pool thread has run the runnable
      try {
        startLatch.await();
      } catch (final InterruptedException ex) {
        ex.printStackTrace();
      }
      // Let all threads continue at the same moment
      stopLatch.countDown();
      // Make sure all threads have finished before to release the lock
      try {
        finishLatch.await();
      } catch (final InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Unloads pool's threads
   */
  public void dispose() {
    // Cleared before interrupting, so a woken thread sees the flag and leaves its loop.
    active = false;
    if (this.poolThreads != null) {
      for (final Thread t : this.poolThreads) {
        t.interrupt();
        try {
          t.join(3000);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
        if (t.isAlive()) {
          Debug.warn("Failed to stop pool thread " + t.getName());
        }
      }
    }
    this.poolThreads = null;
    // Queued tasks are dropped without running, so their latches never count down.
    taskQueue.clear();
  }
}
