/*
 * Binds keystrokes to Swing actions through a component's input map and action map, and can wrap
 * the action so it is skipped while a text field holds focus. The overloads lead to one of three
 * paths: the button's own action with optional wrapping, a supplied action that is always wrapped,
 * or a supplied action registered unwrapped under a focus condition the caller picks. getWindow
 * finds the window whose focus owner the wrapper checks.
 */
package ch.tachyon.tunnel.engine.gui;

import java.awt.Component;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class AwtTools {
	private AwtTools() {
	}

	/**
	 * Walks up the parent chain starting at the parent, not at cmp itself, and returns null when
	 * no ancestor is a Window.
	 */
	public static Window getWindow(Component cmp) {
		Component parent = cmp.getParent();
		while (parent != null && !(parent instanceof Window)) {
			parent = parent.getParent();
		}
		return (Window) parent;
	}

	/**
	 * Returns an action that looks up the focus owner of the source component's window and returns
	 * early when it is a Swing or AWT text component, so a plain-letter shortcut such as O still
	 * types into a field; events whose source is not a Component always reach the target.
	 */
	private static Action wrapShortcutKeyAction(final Action target) {
		return new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source instanceof Component) {
					Component cmp = (Component) source;
					Window window = getWindow(cmp);
					Component focused = window.getFocusOwner();
					if (focused instanceof JTextComponent || focused instanceof TextComponent) {
						return; // don't execute action
					}
				}
				target.actionPerformed(e);
			}
		};
	}

	/**
	 * Add a keyboard shortcut on a button. If the focus is on a
	 * JTextComponent, triggering the shortcut does not activate the button.
	 */
	public static void addKeyboardShortcut(AbstractButton button, KeyStroke keyStroke) {
		addKeyboardShortcut(button, keyStroke, true);
	}

	/**
	 * Add a keyboard shortcut on a button. If the focus is on a
	 * JTextComponent, triggering the shortcut does not activate the button.
	 * 
	 * @param excludeTextInputComponent
	 *            If true, trigger the action only if the focus is not on a
	 *            JTextComponent or AWT TextComponent
	 */
	public static void addKeyboardShortcut(AbstractButton button, KeyStroke keyStroke,
			boolean excludeTextInputComponent) {
		// The button's current action is the one that gets bound, so it must be set before the
		// shortcut is added.
		if (button.getAction() == null) {
			throw new IllegalArgumentException("The button must have an action");
		}
		// A fresh key object per call means repeated registrations, even of the same action, never
		// overwrite each other's action-map entry.
		Object actionKey = new Object();
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
		Action action = button.getAction();
		if (excludeTextInputComponent) {
			action = wrapShortcutKeyAction(action);
		}
		button.getActionMap().put(actionKey, action);
	}

	/**
	 * Binds the key with no modifiers and with text-field suppression on.
	 */
	public static void addKeyboardShortcut(AbstractButton button, int keyCode) {
		addKeyboardShortcut(button, KeyStroke.getKeyStroke(keyCode, 0));
	}

	/**
	 * Add a keyboard shortcut on a component. If the focus is on a
	 * JTextComponent, triggering the shortcut does not activate the button.
	 * 
	 * @param button
	 *            The component on which to add the keyboard shortcut
	 * @param keyStroke
	 *            The keystroke to add
	 * @param action
	 *            The action to execute
	 */
	public static void addKeyboardShortcut(JComponent button, KeyStroke keyStroke, Action action) {
		Object actionKey = new Object();
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
		button.getActionMap().put(actionKey, wrapShortcutKeyAction(action));
	}

	/**
	 * Add a keyboard shortcut on a component.
	 * 
	 * @param button
	 *            The component on which to add the keyboard shortcut
	 * @param when
	 *            One of JComponent.WHEN_IN_FOCUSED_WINDOW,
	 *            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT or
	 *            JComponent.WHEN_FOCUSED.
	 * @param keyStroke
	 *            The keystroke to add
	 * @param action
	 *            The action to execute
	 */
	public static void addKeyboardShortcut(JComponent button, int when, KeyStroke keyStroke, Action action) {
		Object actionKey = new Object();
		button.getInputMap(when).put(keyStroke, actionKey);
		button.getActionMap().put(actionKey, action);
	}
}
