/*
 * Runnable carrying an optional latch that setTerminated counts down, letting a submitter wait
 * until its tasks finish.
 */
package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.CountDownLatch;

public abstract class Task implements Runnable {
	
	private CountDownLatch latch;

	public abstract void run();
	
	void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}

	/**
	 * @return the latch
	 */
	CountDownLatch getLatch() {
		return latch;
	}
	
	void setTerminated() {
		if (latch != null)
			latch.countDown();
	}
}
