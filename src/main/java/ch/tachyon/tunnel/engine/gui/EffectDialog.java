/*
 * Modal dialog that shows an effect's parameter panel above an Ok/Cancel bar and reports the
 * user's choice to the listener: Ok calls process, while Cancel, Escape or closing the window call
 * cancel. No code here hides or disposes the dialog.
 */
package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class EffectDialog extends JDialog {
	private final IGuiListener listener;

	public EffectDialog(JFrame parent, IEffect effect, IProcessingInfo info, IGuiListener listener) {
		super(parent, effect.getName(), true);
		this.listener = listener;
		super.setLayout(new BorderLayout());

		EffectControlPanel controlPanel = new EffectControlPanel(effect, info);
		JPanel cp = new JPanel();
		cp.setLayout(new BorderLayout());
		cp.setBorder(new TitledBorder("Parameters"));
		cp.add(controlPanel, BorderLayout.CENTER);
		add(cp, BorderLayout.CENTER);
		add(getButtonsPanel(), BorderLayout.SOUTH);

		super.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				EffectDialog.this.listener.cancel();
			}
		});
	}

	private JPanel getButtonsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2));

		JPanel okPanel = new JPanel();
		okPanel.setLayout(new FlowLayout());
		panel.add(okPanel);

		Action okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				listener.process();
			}
		};
		JButton okButton = new JButton(okAction);
		okButton.setText("Ok");
		okButton.setToolTipText("Apply the effect to the selection");
		okButton.setMnemonic('o');
		// The plain O and C shortcuts fire anywhere in the window but are suppressed while a text
		// field has focus, so typing those letters into a spinner does not trigger the buttons.
		AwtTools.addKeyboardShortcut(okButton, KeyEvent.VK_O);
		okPanel.add(okButton);
		// The default button, which Enter activates, is set unless both the OS-name test and the
		// Java-version test match.
		if (!System.getProperty("os.name").toLowerCase().equals("mac os x")
				|| !System.getProperty("java.version").startsWith("1.5.")) {
			getRootPane().setDefaultButton(okButton);
		}

		JPanel cancelPanel = new JPanel();
		cancelPanel.setLayout(new FlowLayout());
		panel.add(cancelPanel);

		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				listener.cancel();
			}
		};
		JButton cancelButton = new JButton(cancelAction);
		cancelButton.setText("Cancel");
		cancelButton.setToolTipText("Close this window without applying the effect");
		cancelButton.setMnemonic('c');
		AwtTools.addKeyboardShortcut(cancelButton, KeyEvent.VK_C);
		// Escape is registered without text-field suppression, so it cancels even while a spinner
		// field is being edited.
		AwtTools.addKeyboardShortcut(cancelButton, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), false);
		cancelPanel.add(cancelButton);

		return panel;
	}
}
