package ch.tachyon.tunnel.engine.utils;

/**
 * Mutable holder of a long, for a value that is changed in place rather than boxed again.
 */
public class LongReference {
	private long value;

	public long get() {
		return value;
	}

	public void set(long value) {
		this.value = value;
	}
}
