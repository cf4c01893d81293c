package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialAccumulator;

/**
 * Engine-side control of an accumulator: sizing, per-thread clock and activity state.
 */
public interface ISerialAccumulatorEx<E> extends ISerialAccumulator<E> {
	
	/**
	 * Init the accumulator with a capacity for the work queue.
	 * @param capacity The maximum number of work items that can be waiting in the serial queue.
	 */
	void init(int capacity);
	
	/**
	 * Used by the caller code when a new work item is submitted
	 * to the thread pool.
	 */
	void setClock(long clock);
	
	/**
	 * Clears the clock and other per-thread state of the
	 * calling thread.
	 * 
	 * Implementations may also use this to reset the state they
	 * use to check for invalid uses of the accumulator.
	 */
	void clearClock();
	
	/**
	 * Indicate whether the calling thread is currently running
	 * a task that may use the accumulator or not.
	 */
	void setActive(boolean val);
}
