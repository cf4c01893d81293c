/*
 * Mixes each sample with the previous input scaled by amount. The raw input, not the output,
 * becomes the next previous value, and startProcessing zeroes it so a new run starts from silence.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;

/** out[i] = in[i] + amount * in[i - 1], keeping the last input from chunk to chunk. */
public class Smoother implements ISimpleEffect, IStartStop {
	protected double amount = 0.5;
	private float previous;

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		previous = 0;
	}

	@Override
	public void stopProcessing() {
	}

	@Override
	public void process(float[] samples) {
		process(samples, samples.length);
	}

	protected void process(float[] samples, int length) {
		for (int i = 0; i < length; i++) {
			float input = samples[i];
			// With amount 0.5 and previous 0, inputs 2 and 4 give 2 + 0.5 * 0 = 2, then 4 + 0.5 *
			// 2 = 5.
			samples[i] = (float) (input + amount * previous);
			previous = input;
		}
	}

	/** What the plugin gives for a whole stream. */
	public static float[] expected(float[] input, double amount) {
		float[] result = input.clone();
		// A new Smoother starts with previous 0, so this matches a run that begins right after
		// startProcessing.
		Smoother smoother = new Smoother();
		smoother.setAmount(amount);
		smoother.process(result);
		return result;
	}
}
