/*
 * Builds the components for each effect parameter with the shared gui builder and places them in a
 * three-column table layout, each cell with its own copy of the constraints.
 */
package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IParameter;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Panel laying out the controls of all parameters in a 3-column table. */
public class EffectControlPanel extends JPanel {
	/**
	 * Horizontal weights per column; e.g. the second component of each parameter gets 0.7 so it
	 * takes most of the extra width, and the third gets none.
	 */
	private final double[] WEIGHT_X = new double[] { 0.1, 0.7, 0.0 };
	private final ParameterGuiBuilder pgBuilder = new ParameterGuiBuilder();
	private final IEffect effect;

	public EffectControlPanel(IEffect effect, IProcessingInfo info) {
		this.effect = effect;

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(6, 6, 6, 6);
		setLayout(new TableLayout(3, gbc));

		for (IParameter parameter: effect.getParameters()) {
			JComponent[] cmps = pgBuilder.buildGuiFor(parameter, info);
			for (int i = 0; i < cmps.length; i++) {
				// Clone so each component gets its own constraints
				gbc = (GridBagConstraints) gbc.clone();
				// The weight comes from the position within the parameter's own array, i % 3, not
				// from the overall cell count.
				gbc.weightx = WEIGHT_X[i % 3];
				add(cmps[i], gbc);
			}
		}
	}

	public IEffect getEffect() {
		return effect;
	}
}
