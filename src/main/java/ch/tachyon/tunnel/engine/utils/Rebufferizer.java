package ch.tachyon.tunnel.engine.utils;

/**
 * Class to re-segment floats from a variable-sized input into a fixed-size output channel.
 * 
 * This is used to adapt the fragment size when using local calculations (fixed-size fragments).
 * Rebufferization can be seen as some buffering applied to 
 * the signal, and therefore incur some latency.
 */
public class Rebufferizer {
	
	private final FloatQueue inBuffer;
	private final FloatQueue outBuffer;
	
	private final float[] output;

	private final int targetChunkSize;
	
	
	public Rebufferizer(int maxInputSize, int targetOutputSize) {
		this.targetChunkSize = targetOutputSize;
		
		// Sized so a full input (maxInputSize) can be pushed while up to targetOutputSize - 1
		// samples are still left over from earlier calls.
		inBuffer = new FloatQueue(maxInputSize + targetOutputSize);
		output = new float[targetOutputSize];
		// The output queue starts with targetOutputSize samples already in it, which is the
		// latency reported by getLatency. Early variable-size reads get those samples instead of
		// waiting for the first fixed chunk.
		outBuffer = new FloatQueue(targetOutputSize, maxInputSize + targetOutputSize);
	}
	
	/**
	 * Pushes new samples to this rebufferizer input.
	 */
	public void submitVariable(float[] input) {
		inBuffer.pushArray(input);
	}
	
	/**
	 * Tries to retrieve a new target-sized chunk.
	 * @return a fixed-size chunk with the desired size or null
	 */
	public float[] retrieveFixed() {
		if (inBuffer.getSize() >= targetChunkSize) {
			// The same output array is reused on every call, so callers must consume the chunk
			// before calling again.
			inBuffer.popArray(output);
			return output;
		}
		return null;
	}
	
	/**
	 * Pushes new target-size chunks to this rebufferizer input.
	 */
	public void submitFixed(float[] input) {
		outBuffer.pushArray(input);
	}
	
	/**
	 * Tries to retrieve a new variable-size chunk.
	 */
	public void retrieveVariable(float[] target) {
		// The target length decides how many samples are popped; the fixed-size side must have
		// submitted enough samples beforehand.
		outBuffer.popArray(target);
	}
	
	/**
	 * Returns the maximum latency introduced by this rebufferizer, in samples.
	 */
	public int getLatency() {
		return targetChunkSize;
	}

	/**
	 * @return the targetChunkSize
	 */
	public int getTargetSize() {
		return targetChunkSize;
	}

	public String toString() {
		return new StringBuilder().append("Rebufferizer [")
								  .append('0').append("..").append(inBuffer.getCapacity() - targetChunkSize)
								  .append(" -> ").append(targetChunkSize)
								  .append("]").toString();
	}
}
