/*
 * Bounded queue whose poll and offer work directly on a lock-free ConcurrentLinkedQueue, with an
 * atomic counter enforcing the capacity. The lock is taken only to block in take or put, or to
 * signal a blocked thread. Waiter counters let poll and offer skip the lock entirely when nobody
 * is blocked.
 */
package ch.tachyon.tunnel.utils.concurrent;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded blocking queue that stores elements in a {@link ConcurrentLinkedQueue}
 */
public class ConcurrentLinkedBlockingQueue<E> {

  private final int capacity;
  private final ConcurrentLinkedQueue<E> target = new ConcurrentLinkedQueue<E>();
  private final Lock lock;
  private final Condition notFull, notEmpty;

  /**
   * Can briefly exceed the stored element count, because offer reserves a slot before inserting
   * and poll decrements only after removing.
   */
  private final AtomicInteger size = new AtomicInteger();
  private final AtomicInteger notFullWaiters = new AtomicInteger();
  private final AtomicInteger notEmptyWaiters = new AtomicInteger();

  /***
   * Constructor
   * @param capacity Capacity's queue
   * @param fair Uses {@link ReentrantLock} constructor with <code>fair</code> behavior
   */
  public ConcurrentLinkedBlockingQueue(final int capacity, final boolean fair) {
    this.capacity = capacity;
    lock = new ReentrantLock(fair);
    notFull = lock.newCondition();
    notEmpty = lock.newCondition();
  }

  /**
   * @see java.util.concurrent.BlockingQueue#poll()
   */
  public E poll() {
    final E result = target.poll();
    if (result==null) return null;
    size.decrementAndGet();
    if (notFullWaiters.get()>0) {
      lock.lock();
      try {
        // One removal frees one slot, so waking a single blocked producer is enough.
        notFull.signal();
      } finally {
        lock.unlock();
      }
    }
    return result;
  }

  /**
   * @see java.util.concurrent.BlockingQueue#take()
   */
  public E take() throws InterruptedException {
    E result = poll();
    if (result!=null) return result;
    // Registering before polling under the lock prevents a lost wakeup: an offer that missed the
    // counter inserted its element first, so this poll sees it.
    notEmptyWaiters.incrementAndGet();
    try {
      lock.lock();
      result = poll();
      while (result==null) {
        notEmpty.await();
        result = poll();
      }
    } finally {
      lock.unlock();
    }
    notEmptyWaiters.decrementAndGet();
    return result;
  }

  /**
   * @see java.util.concurrent.BlockingQueue#offer(Object)
   */
  public boolean offer(final E element) {
    // Each caller gets a distinct count. With capacity 3 and size 3, newSize is 4, the reservation
    // is undone and false returned, so concurrent offers cannot overfill.
    final int newSize = size.incrementAndGet();
    if (newSize>capacity) {
      size.decrementAndGet();
      return false;
    }
    final boolean result = target.offer(element);
    assert result;
    if (notEmptyWaiters.get()>0) {
      lock.lock();
      try {
        notEmpty.signal();
      } finally {
        lock.unlock();
      }
    }
    return result;
  }

  /**
   * @see java.util.concurrent.BlockingQueue#put(Object)
   */
  public void put(final E element) throws InterruptedException {
    boolean result = offer(element);
    if (result) return;
    // Same ordering as take: register, then retry under the lock, so a poll that frees a slot
    // either sees this waiter or leaves room for the retry.
    notFullWaiters.incrementAndGet();
    try {
      lock.lock();
      result = offer(element);
      while (!result) {
        notFull.await();
        result = offer(element);
      }
    } finally {
      lock.unlock();
    }
    notFullWaiters.decrementAndGet();
  }

  /**
   * @see java.util.concurrent.BlockingQueue#size()
   */
  public int size() {
    // Approximate while other threads are adding or removing.
    return size.get();
  }

  /**
   * @see java.util.concurrent.BlockingQueue#isEmpty()
   */
  public boolean isEmpty() {
    if (size.get()==0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * @see java.util.concurrent.BlockingQueue#clear()
   */
  public void clear() {
    // Remove elements one by one so that the size counter stays consistent
    while (target.poll() != null) {
      size.decrementAndGet();
    }
    if (notFullWaiters.get()>0) {
      lock.lock();
      try {
        // Many slots may have been freed at once, so every blocked producer is woken.
        notFull.signalAll();
      } finally {
        lock.unlock();
      }
    }
  }

}
