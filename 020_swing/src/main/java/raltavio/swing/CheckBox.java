package raltavio.swing;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * Check box, left aligned in its cell.
 */
public class CheckBox extends JCheckBox {
	public CheckBox(Action action) {
		super(action);
		setAlignmentX(LEFT_ALIGNMENT);
	}

	/**
	 * @param text Text, or null
	 * @param selected Whether checked
	 * @param listener Action listener, or null
	 */
	public CheckBox(String text, boolean selected, ActionListener listener) {
		// A null text gives a box without text.
		super(text, selected);
		setAlignmentX(LEFT_ALIGNMENT);
		if (listener != null) {
			addActionListener(listener);
		}
	}

	/**
	 * Check box without text (a Label names it).
	 *
	 * @param selected Whether checked
	 * @param listener Action listener, or null
	 * @param name Component name, or null
	 */
	public CheckBox(boolean selected, ActionListener listener, String name) {
		this(null, selected, listener);
		// The name identifies a box that has no text of its own; null leaves it unnamed.
		setName(name);
	}
}
