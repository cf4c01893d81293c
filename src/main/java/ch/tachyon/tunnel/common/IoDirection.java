package ch.tachyon.tunnel.common;

/**
 * Side of a plugin that a figure such as a latency refers to: its input or its output.
 */
public enum IoDirection {
	INPUT,
	OUTPUT;
}
