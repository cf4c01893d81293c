/*
 * Lets one holder at a time into a section, in clock order: tryEnter swaps the clock from the
 * caller's ticket to -1 while held, and leave stores that ticket plus one. With clock 5, the
 * holder of 5 enters, the clock reads -1, and leave sets 6, admitting the holder of 6.
 */
package ch.tachyon.tunnel.utils.old;

import java.util.concurrent.atomic.AtomicLong;

public class ConcurrentSerialSection {
	
	private final String name;
	
	private AtomicLong clock = new AtomicLong(0L);
	private long nextValue;
	
	
	public ConcurrentSerialSection(final String name) {
		this.name = name;
	}

	public boolean canEnter(final long threadClock) {
		if (threadClock == this.clock.get()) {
			return true;
		}
		return false;
	}
	
	public boolean tryEnter(final long threadClock) {
		final boolean result = this.clock.compareAndSet(threadClock, -1L);
		if (result) {
			this.nextValue = threadClock + 1L;
		}
		return result;
	}
	
	public void leave() {
		final boolean result = this.clock.compareAndSet(-1L, this.nextValue);
		assert (result);
	}

	public long getClock() {
		return this.clock.get();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
			.append("ConcurrentSerialSection [")
			.append("name=").append(this.name)
			.append(", clock=").append(this.clock)
			.append("]")
			.toString();
	}
	
	
}
