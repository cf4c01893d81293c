package ch.tachyon.tunnel.engine.utils;

/**
 * First-in first-out queue of floats with a fixed capacity, kept in a ring buffer. It is not
 * synchronized: callers that share it between threads hold their own lock.
 */
public class FloatQueue {
	private final float[] data;
	private int head;
	private int size;

	public FloatQueue(int capacity) {
		this(0, capacity);
	}

	/**
	 * @param nbZeros How many zero samples the queue already holds
	 * @param capacity The most samples the queue can hold
	 */
	public FloatQueue(int nbZeros, int capacity) {
		this.data = new float[capacity];
		this.size = nbZeros;
	}

	public int getSize() {
		return size;
	}

	public int getCapacity() {
		return data.length;
	}

	public void pushArray(float[] samples) {
		pushArray(samples, 0, samples.length);
	}

	public void pushArray(float[] samples, int length) {
		pushArray(samples, 0, length);
	}

	public void pushArray(float[] samples, int offset, int length) {
		if (size + length > data.length) {
			throw new IllegalStateException("Queue overflow: " + length + " samples pushed to " + size + " of " + data.length);
		}
		int tail = (head + size) % data.length;
		int first = Math.min(length, data.length - tail);
		System.arraycopy(samples, offset, data, tail, first);
		System.arraycopy(samples, offset + first, data, 0, length - first);
		size += length;
	}

	public void popArray(float[] target) {
		popArray(target, 0, target.length);
	}

	public void popArray(float[] target, int offset, int length) {
		if (length > size) {
			throw new IllegalStateException("Queue underflow: " + length + " samples popped from " + size);
		}
		int first = Math.min(length, data.length - head);
		System.arraycopy(data, head, target, offset, first);
		System.arraycopy(data, 0, target, offset + first, length - first);
		head = (head + length) % data.length;
		size -= length;
	}
}
