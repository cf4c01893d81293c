/*
 * Base for work units run by a pool; setTerminated counts down the optional latch once after run,
 * so a submitter waiting on it learns of completion.
 */
package ch.tachyon.tunnel.utils.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * Abstract task class
 */
public abstract class Task implements Runnable {

  private CountDownLatch latch;

  /**
   * Method to be implemented
   */
  public abstract void run();

  void setLatch(final CountDownLatch latch) {
    this.latch = latch;
  }

  CountDownLatch getLatch() {
    return latch;
  }

  void setTerminated() {
    if (latch!=null) latch.countDown();
  }
}
