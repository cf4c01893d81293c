package ch.tachyon.tunnel.engine.utils;

/**
 * Several-channel version of {@link Rebufferizer}: re-segments every channel of a variable-sized
 * input into fixed-size chunks, and back, with the same latency.
 */
public class McRebufferizer {
	private final Rebufferizer[] channels;
	private final float[][] fixed;

	public McRebufferizer(int nbChannels, int maxInputSize, int targetOutputSize) {
		channels = new Rebufferizer[nbChannels];
		for (int chan = 0; chan < nbChannels; chan++) {
			channels[chan] = new Rebufferizer(maxInputSize, targetOutputSize);
		}
		fixed = new float[nbChannels][];
	}

	/**
	 * Pushes new samples, one array per channel, to this rebufferizer input.
	 */
	public void submitVariable(float[][] input) {
		for (int chan = 0; chan < channels.length; chan++) {
			channels[chan].submitVariable(input[chan]);
		}
	}

	/**
	 * Tries to retrieve a new target-sized chunk of every channel.
	 * @return the chunks, which are reused on every call, or null
	 */
	public float[][] retrieveFixed() {
		// The channels always hold the same number of samples, so they all give a chunk or none.
		for (int chan = 0; chan < channels.length; chan++) {
			fixed[chan] = channels[chan].retrieveFixed();
			if (fixed[chan] == null) {
				return null;
			}
		}
		return fixed;
	}

	/**
	 * Pushes new target-size chunks, one array per channel, to this rebufferizer output.
	 */
	public void submitFixed(float[][] input) {
		for (int chan = 0; chan < channels.length; chan++) {
			channels[chan].submitFixed(input[chan]);
		}
	}

	/**
	 * Fills every channel of the target with the next output samples.
	 */
	public void retrieveVariable(float[][] target) {
		for (int chan = 0; chan < channels.length; chan++) {
			channels[chan].retrieveVariable(target[chan]);
		}
	}

	/**
	 * Returns the maximum latency introduced by this rebufferizer, in samples.
	 */
	public int getLatency() {
		return channels[0].getLatency();
	}

	public int getTargetSize() {
		return channels[0].getTargetSize();
	}
}
