/*
 * Wraps Thread.sleep, Object.wait and Thread.join so callers need not handle InterruptedException:
 * an interrupt is logged through Debug and the method returns early.
 */
package ch.tachyon.tunnel.utils;

public class ThreadUtils {
  public static void sleep(final int millis) {
    try {
      Thread.sleep(millis);
    } catch (final InterruptedException ex) {
      Debug.warn(ex);
    }
  }

  /**
   * The caller must hold obj's monitor, as Object.wait requires; a wait can also end spuriously,
   * so callers recheck their condition.
   */
  public static void wait(final Object obj) {
    try {
      obj.wait();
    } catch (final InterruptedException ex) {
      Debug.warn(ex);
    }
  }

  public static void wait(final Object obj, final long timeout) {
    try {
      obj.wait(timeout);
    } catch (final InterruptedException ex) {
      Debug.warn(ex);
    }
  }

  /**
   * This methods wraps a thread join to catch an eventual {@link InterruptedException}.
   */
  public static void join(final Thread thread, final long millis) {
    try {
      thread.join(millis);
    } catch (final InterruptedException ex) {
      Debug.error(ex);
    }
  }

}
