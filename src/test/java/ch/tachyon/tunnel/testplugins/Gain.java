/*
 * A gain effect with one parameter of each kind the panel handles: a ranged double with a unit, an
 * int with a transform, an enum and a boolean. The @Order values fix the row order: bypass, gain,
 * size, mode. process multiplies in place unless bypass is set.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Documentation;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

/** In-place gain with one parameter of each kind the parameter panel shows. */
@Name("Gain Stage")
@Category("Dynamics")
@Description("Multiplies the signal")
@Documentation("Gain.html")
public class Gain implements ISimpleEffect {
	public enum Mode { SOFT, HARD, CLIP }

	private double gain = 2;
	private int size = 3;
	private Mode mode = Mode.SOFT;
	private boolean bypass;

	@Range(minValue = 0, maxValue = 4, defaultValue = 1)
	@Unit("x")
	@Description("Amplification")
	@Order(1)
	public double getGain() {
		return gain;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	@Transform(PowerOfTwoTransform.class)
	@Range(minValue = 0, maxValue = 12)
	@Order(2)
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Order(3)
	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Order -1 puts this parameter ahead of the others, in row 0 of the panel.
	 */
	@Name("Bypassed")
	@Order(-1)
	public boolean isBypass() {
		return bypass;
	}

	public void setBypass(boolean bypass) {
		this.bypass = bypass;
	}

	@Override
	public void process(float[] samples) {
		// bypass is in the loop condition, so a bypassed effect leaves every sample untouched.
		for (int i = 0; i < samples.length && !bypass; i++) {
			samples[i] *= gain;
		}
	}
}
