/*
 * Wraps sleep, wait and join so an InterruptedException is logged through Debug and swallowed,
 * sparing callers the checked exception.
 */
package ch.tachyon.tunnel.engine.utils;

import ch.tachyon.tunnel.utils.Debug;

/**
 * Utility methods for managing concurrency.
 * 
 */
public class ThreadUtils {
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}

	public static void wait(Object obj) {
		try {
			// The caller must hold obj's monitor, or wait throws IllegalMonitorStateException,
			// which is not caught here.
			obj.wait();
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}

	public static void wait(Object obj, long timeout) {
		try {
			obj.wait(timeout);
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}

	public static void join(Thread thread, long millis) {
		try {
			thread.join(millis);
		} catch (InterruptedException ex) {
			Debug.error(ex);
		}
	}
}
