/*
 * Stands in for a serial accumulator without any ordering: both enterNext calls hand back the
 * given work at once, and leaveNext only increments a counter that both clock getters report, so
 * they always match.
 */
package ch.tachyon.tunnel.plugin.opt.thread;

/** Dummy implementation of {@link ISerialAccumulator} */
public class DummySerialAccu<E> implements ISerialAccumulator<E> {
	private final String name;
	private final Object userData;
	private long clock;
	
	public DummySerialAccu() {
		this(null, null);
	}
	
	public DummySerialAccu(String name, Object userData) {
		this.name = name;
		this.userData = userData;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Object getUserData() {
		return userData;
	}
	
	@Override
	public E enterNext(E newWork) {
		return newWork;
	}
	
	/**
	 * The clock argument is ignored, so no waiting or limit applies.
	 */
	@Override
	public E enterNext(long clock, E newWork) {
		return newWork;
	}
	
	@Override
	public void leaveNext() {
		this.clock++;
	}
	
	@Override
	public long getMyClock() {
		return clock;
	}
	
	@Override
	public long getCurrentClock() {
		return clock;
	}
	
}
