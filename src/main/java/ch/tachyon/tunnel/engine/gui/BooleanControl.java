/*
 * Shows a boolean parameter as a check box that starts from the parameter's internal value; every
 * click writes the new selection straight back.
 */
package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.effect.IParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class BooleanControl extends JPanel {
	private final IParameter parameter;
	private JCheckBox checkBox;

	public BooleanControl(IParameter parameter) {
		this.parameter = parameter;

		setLayout(new BorderLayout());

		checkBox = new JCheckBox();
		checkBox.setSelected(readValue());
		add(checkBox, BorderLayout.CENTER);
		if (parameter.getDescription() != null) {
			String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
			checkBox.setToolTipText(tooltip);
		}

		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkBoxClicked();
			}
		});
	}

	private void checkBoxClicked() {
		writeValue(checkBox.isSelected());
	}

	public boolean readValue() {
		Object value = parameter.getInternalValue();
		// Anything other than a Boolean TRUE, including null or a non-Boolean value, reads as
		// unchecked.
		return Boolean.TRUE.equals(value);
	}

	public void writeValue(boolean value) {
		// The boolean is autoboxed, so the parameter always receives a Boolean.
		parameter.setInternalValue(value);
	}
}
