package ch.tachyon.tunnel.utils;

/**
 * Object to synchronize and wait on, named so that it can be told apart in a thread dump.
 */
public class Monitor {
	private final String name;

	public Monitor(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Monitor [" + name + "]";
	}
}
