/*
 * Single-channel in-place gain: process multiplies every sample by the field that the annotated
 * getter and setter expose as a 0 to 4 parameter.
 */
package example;

import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Unit;

/** The sample bundle's one plugin: multiplies the signal in place. */
@Name("Example Gain")
public class GainPlugin implements ISimpleEffect {
	private double gain = 1;

	@Range(minValue = 0, maxValue = 4, defaultValue = 1)
	@Unit("x")
	public double getGain() {
		return gain;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	@Override
	public void process(float[] samples) {
		for (int i = 0; i < samples.length; i++) {
			// For example, with gain 2 a sample of 0.5 becomes 1.0.
			samples[i] *= gain;
		}
	}
}
