package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Transform;

/** Multiplies the signal by a power of two; the host sees the factor, the plugin keeps the exponent, with no range. */
public class Shaper implements ISimpleEffect {
	private double exponent = 3;

	@Transform(PowerOfTwoTransform.class)
	public double getExponent() {
		return exponent;
	}

	public void setExponent(double exponent) {
		this.exponent = exponent;
	}

	@Override
	public void process(float[] samples) {
		for (int i = 0; i < samples.length; i++) {
			samples[i] *= (float) Math.pow(2, exponent);
		}
	}
}
