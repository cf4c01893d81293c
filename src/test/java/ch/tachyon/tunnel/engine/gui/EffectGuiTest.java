/*
 * Checks the Swing side of an effect: the parameter panel built from Gain's annotated getters, a
 * spinner bound to a Shaper parameter, and the modal dialog opened by showGui. The panel is read
 * through its GridBagLayout constraints, and the spinner is changed on the event thread so its
 * parameter can be read right after. The dialog test opens the dialog from a second thread because
 * showGui blocks. It then finds the dialog among the open windows, clicks its buttons, and closes
 * it with hideGui.
 */
package ch.tachyon.tunnel.engine.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.host.effect.GuiAdapter;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.testplugins.Gain;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.Shaper;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The parameter panel and dialog (the dialog needs a display). */
class EffectGuiTest {
	/**
	 * One channel with chunks of at most 100 samples.
	 */
	private final ProcessingInfo info = Host.info(1, 100);

	/**
	 * Each call builds a fresh engine and a fresh Gain, so tests share no parameter values.
	 */
	private ISingleChanEffect loadedGain() {
		ISingleChanEffect effect = new Engine().getStaticPlugin(ISingleChanEffect.class, Gain.class);
		effect.load(info);
		return effect;
	}

	@Test
	void panelHasARowOfLabelControlAndUnitPerParameter() {
		JPanel panel = loadedGain().createControlPanel();
		GridBagLayout layout = (GridBagLayout) panel.getLayout();
		Class<?>[] controls = { BooleanControl.class, DoubleControl.class, LongControl.class, EnumControl.class };
		// Gain shows four parameters, and each row holds exactly three components: label, control
		// and unit.
		assertEquals(3 * controls.length, panel.getComponentCount());
		// The control classes follow Gain's @Order values: bypass (-1) is row 0, then gain (1),
		// size (2) and mode (3); an int parameter gets a LongControl.
		for (int row = 0; row < controls.length; row++) {
			for (int column = 0; column < 3; column++) {
				Component component = panel.getComponent(3 * row + column);
				assertEquals(row, layout.getConstraints(component).gridy);
				assertEquals(column, layout.getConstraints(component).gridx);
			}
			assertInstanceOf(controls[row], panel.getComponent(3 * row + 1));
		}
		// Components 3 to 5 form row 1, the gain row, so its label is component 3 and its unit,
		// from @Unit, is component 5.
		assertEquals("Gain", ((JLabel) panel.getComponent(3)).getText());
		assertEquals("x", ((JLabel) panel.getComponent(5)).getText());
	}

	@Test
	void anUnboundedSpinnerShowsAndWritesTheTransformedValue() throws Exception {
		ISingleChanEffect effect = new Engine().getStaticPlugin(ISingleChanEffect.class, Shaper.class);
		effect.load(info);
		// Component 1 is the control of row 0; its first child is the spinner.
		JSpinner spinner = (JSpinner) ((Container) effect.createControlPanel().getComponent(1)).getComponent(0);
		assertEquals(8.0, spinner.getValue());
		// invokeAndWait returns only after the change has run on the event thread, so the
		// parameter can be checked on the next line.
		SwingUtilities.invokeAndWait(() -> spinner.setValue(16.0));
		assertEquals(16.0, effect.getParameterValue("exponent"));
	}

	@Test
	void dialogButtonsReachTheListenerAndHideGuiClosesIt() throws Exception {
		ISingleChanEffect effect = loadedGain();
		List<String> events = new ArrayList<String>();
		GuiAdapter listener = new GuiAdapter() {
			@Override
			public void process() {
				events.add("process");
			}

			@Override
			public void cancel() {
				events.add("cancel");
			}
		};
		JFrame frame = new JFrame();
		// The dialog is modal: showGui returns once it is hidden.
		Thread shower = new Thread(() -> effect.showGui(frame, listener));
		shower.start();
		JDialog dialog = null;
		// Polls up to 100 times every 50 ms, about 5 seconds, for a showing dialog; if none
		// appears, dialog stays null and the next line fails.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					dialog = (JDialog) window;
				}
			}
		}
		assertEquals("Gain Stage", dialog.getTitle());
		JButton ok = find(dialog, "Ok");
		JButton cancel = find(dialog, "Cancel");
		SwingUtilities.invokeAndWait(ok::doClick);
		// Each click runs on the event thread and reaches the listener before the next, so the
		// events keep the click order.
		SwingUtilities.invokeAndWait(cancel::doClick);
		assertEquals(List.of("process", "cancel"), events);
		// Neither button closes the dialog; only hideGui does.
		assertTrue(dialog.isShowing());

		effect.hideGui();
		// Once the dialog is hidden, showGui returns and the shower thread ends; a thread still
		// alive after 5 seconds fails the next assertion.
		shower.join(5000);
		assertFalse(shower.isAlive());
		// Not displayable means the dialog was disposed, not merely hidden.
		assertFalse(dialog.isDisplayable());
		frame.dispose();
	}

	/**
	 * Depth-first search through nested containers; returns the first button with that exact text,
	 * or null when none matches.
	 */
	private static JButton find(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && text.equals(((JButton) component).getText())) {
				return (JButton) component;
			}
			if (component instanceof Container) {
				JButton result = find((Container) component, text);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
}
