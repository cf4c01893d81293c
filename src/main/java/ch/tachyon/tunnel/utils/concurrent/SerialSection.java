package ch.tachyon.tunnel.utils.concurrent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Used to execute a serial section between threads that are stamped with an incrementing clock.
 */
public class SerialSection {

  private AtomicLong clock = new AtomicLong(0L);
  private final AtomicReference<Thread> waiters[];
  private final int queueSize;
  private final long mask;

  /**
   * Constructor
   * @param threadPool Associated thread pool with this object
   */
  public SerialSection(final ThreadPool threadPool) {
    // Rounds the pool size up to a power of two so a clock maps to a slot with a mask, e.g. 6
    // threads give 8 slots and mask 7.
    final int poolSize = threadPool.getPoolSize();
    int qs = 1;
    while (qs < poolSize) {
      qs *= 2;
    }
    queueSize = qs;
    mask = qs - 1;
    waiters = new AtomicReference[queueSize];
    for (int i = 0; i < waiters.length; i++) {
      waiters[i] = new AtomicReference<Thread>(null);
    }
  }

  /**
   * Enters serial section
   * @param threadClock Current thread clock
   */
  public void enterSerialSection(final long threadClock) {
    // Already this thread's turn, so there is no need to register or park.
    if (threadClock==clock.get()) return;
    final int index = (int)(threadClock & mask);
    // Slots are shared by clocks that differ by a multiple of queueSize, so at most queueSize
    // threads may wait at once.
    waiters[index].set(Thread.currentThread());
    // Loops because park may return spuriously or before the clock reaches this thread's value.
    while (threadClock != clock.get()) {
      LockSupport.park();
    }
    waiters[index].set(null);
  }

  /**
   * Leaves serial section
   */
  public void leaveSerialSection() {
    // Wakes only the thread registered for the next clock value; if it has not registered yet it
    // sees the new clock before parking.
    final long nextClock = clock.incrementAndGet();
    final int index = (int)(nextClock & mask);
    final Thread next = waiters[index].get();
    if (next != null) {
      LockSupport.unpark(next);
    }
  }

  /**
   * Blocks on serial execution on clock given
   */
  public void sync(final long threadClock) {
    // Waits for this thread's turn and passes it on at once, with no work in between.
    enterSerialSection(threadClock);
    leaveSerialSection();
  }

}
