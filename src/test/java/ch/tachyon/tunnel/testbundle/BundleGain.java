/*
 * A single-parameter gain, ranged 0 to 2, that multiplies each sample in place; at the default of
 * 1 it leaves samples unchanged.
 */
package ch.tachyon.tunnel.testbundle;

import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.Range;

/** The plugin of the test bundles. */
@Name("Bundle Gain")
public class BundleGain implements ISimpleEffect {
	private double gain = 1;

	@Range(minValue = 0, maxValue = 2)
	public double getGain() {
		return gain;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	@Override
	public void process(float[] samples) {
		for (int i = 0; i < samples.length; i++) {
			samples[i] *= gain;
		}
	}
}
