package ch.tachyon.tunnel.common;

/**
 * Names a parameter of a plugin of type P whose value is of type T, so that a host can get and
 * set it without casts.
 */
public class ParameterDefinition<P, T> {
	private final String name;

	public ParameterDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
