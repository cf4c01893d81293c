package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * An accumulator that serializes the steps marked in IMultiStep.getSerialSteps, and carries a name
 * and user data set by that algorithm.
 */
public interface ISerialAccumulator<E> {
	
	/** Returns the name given to this accumulator */
	public String getName();
	
	/**
	 * Returns the user data given to this accumulator by a {@link IMultiStep}
	 * implementation.
	 */
	public Object getUserData();
	
	
	/**
	 * This returns the work to use for the next serialized entry, which may differ from newWork.
	 */
	public E enterNext(E newWork);
	
	
	public E enterNext(long limit, E newWork);
	
	
	/**
	 * This must follow each enterNext. In the dummy implementation it advances the clock by one.
	 */
	public void leaveNext();
	
	
	public long getCurrentClock();
	
	public long getMyClock();
	
}
