/*
 * Shows read-only text and, once a click listener is set, turns each mouse click into an action
 * carrying the current text, the click time and the modifiers.
 */
package raltavio.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

/**
 * Read-only text field; may act on a mouse click.
 */
public class TextDisplay extends JTextField {
	/**
	 * Read at each click, so setting or clearing it later takes effect at once.
	 */
	private ActionListener clickListener;

	public TextDisplay(String name, int columns) {
		this(name, null, columns);
	}

	public TextDisplay(String name, String text, int columns) {
		super(text, columns);
		setName(name);
		setEditable(false);
		setAlignmentX(LEFT_ALIGNMENT);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (clickListener != null) {
					clickListener.actionPerformed(new ActionEvent(
							TextDisplay.this, ActionEvent.ACTION_PERFORMED,
							getText(), e.getWhen(), e.getModifiersEx()));
				}
			}
		});
	}

	/**
	 * Set the listener of mouse clicks on the display; null for none.
	 */
	public void setClickListener(ActionListener clickListener) {
		this.clickListener = clickListener;
		// A null cursor falls back to the parent's cursor.
		setCursor(clickListener != null
				? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
	}

	@Override
	public Dimension getMaximumSize() {
		// Without a set maximum, layouts cannot stretch the display beyond its preferred size.
		return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
	}
}
