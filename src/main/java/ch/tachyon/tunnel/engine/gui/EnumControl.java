/*
 * Shows an enum parameter as a combo box of its constants, which can be cut down to an index
 * range, and writes the selected constant back to the parameter on every change and once at
 * construction.
 */
package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.param.Range;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class EnumControl extends JPanel {
	private final IParameter parameter;
	private JComboBox<Object> comboBox;
	private Object[] values;

	public EnumControl(IParameter parameter) {
		this.parameter = parameter;
		values = parameter.getType().getEnumConstants();
		Range range = parameter.getRange();
		if (range != null) {
			// The range is read as constant indexes clamped to the enum's bounds; e.g. five
			// constants with range 1 to 3 keep indexes 1, 2 and 3.
			int min = Math.max(0, (int) range.minValue());
			int max = Math.min(values.length - 1, (int) range.maxValue());
			Object[] subRange = new Object[max - min + 1];
			System.arraycopy(values, min, subRange, 0, max - min + 1);
			values = subRange;
		}

		setLayout(new BorderLayout());

		comboBox = new JComboBox<Object>(values);
		add(comboBox, BorderLayout.CENTER);

		comboBox.setSelectedItem(parameter.getInternalValue());
		if (parameter.getDescription() != null) {
			String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
			comboBox.setToolTipText(tooltip);
		}

		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				valueChanged();
			}
		});
		// Writes the initial selection back at once, so if the stored value is not among the
		// items, the parameter takes whichever item the combo box has selected, normally the
		// first.
		valueChanged();
	}

	private void valueChanged() {
		final int index = comboBox.getSelectedIndex();
		if (index >= 0 && index < values.length) {
			parameter.setInternalValue(values[index]);
		}
	}
}
