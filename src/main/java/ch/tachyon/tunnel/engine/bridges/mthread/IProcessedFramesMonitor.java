package ch.tachyon.tunnel.engine.bridges.mthread;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Special interface to be implemented by bridges to enable their progress to
 * be monitored.
 */
public interface IProcessedFramesMonitor {

	/**
	 * Provides an atomic counter that can be updated by the implementation
	 * to reflect the number of frames that have been processed by the
	 * processing context.
	 * @param counter the counter.
	 */
	void setCounter(AtomicLong counter);
}
