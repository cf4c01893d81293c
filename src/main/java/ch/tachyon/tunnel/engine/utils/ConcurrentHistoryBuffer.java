package ch.tachyon.tunnel.engine.utils;

/**
 * Ring buffer of the latest samples of a stream, addressed by stream position, that threads
 * processing consecutive chunks share: each writes its chunk, then reads back the samples that
 * precede it. The order between writes and reads is the callers' (a serial section).
 */
public class ConcurrentHistoryBuffer {
	private final int capacity;
	private final float[] ring;

	/**
	 * @param capacity The most samples one read spans
	 * @param totalCapacity How many of the latest samples are kept, which leaves room for the
	 * chunks that other threads write meanwhile
	 */
	public ConcurrentHistoryBuffer(int capacity, int totalCapacity) {
		this.capacity = capacity;
		this.ring = new float[totalCapacity];
	}

	/**
	 * Stores the first length samples of data at the given stream position.
	 */
	public void write(float[] data, int length, long position) {
		for (int i = 0; i < length; i++) {
			ring[(int) ((position + i) % ring.length)] = data[i];
		}
	}

	/**
	 * Fills target with the samples from stream position position + offset on; positions before
	 * the start of the stream read as zero.
	 */
	public void read(int offset, float[] target, long position) {
		assert target.length <= capacity : "Read of " + target.length + " samples beyond the history capacity " + capacity;
		long start = position + offset;
		for (int i = 0; i < target.length; i++) {
			long pos = start + i;
			target[i] = pos < 0 ? 0f : ring[(int) (pos % ring.length)];
		}
	}
}
