/*
 * Push button that is never stretched beyond its preferred size unless a maximum is set. It can be
 * given a least width in characters and can be made to push on Enter while focused.
 */
package raltavio.swing;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Push button, left aligned in its cell.
 */
public class Button extends JButton {
	private int minColumns;

	public Button(Action action) {
		super(action);
		setAlignmentX(LEFT_ALIGNMENT);
	}

	public Button(String text) {
		super(text);
		setAlignmentX(LEFT_ALIGNMENT);
	}

	/**
	 * @param action Button action
	 * @param minColumns Least width in characters
	 */
	public Button(Action action, int minColumns) {
		this(action);
		this.minColumns = minColumns;
	}

	/**
	 * Whether Enter pushes the button when it has the focus.
	 */
	public void setActOnEnter(boolean actOnEnter) {
		// Enter press and release are mapped to the button's pressed and released actions, so
		// Enter clicks it. Removing both mappings turns this off again.
		InputMap map = getInputMap(WHEN_FOCUSED);
		KeyStroke press = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		KeyStroke release = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
		if (actOnEnter) {
			map.put(press, "pressed");
			map.put(release, "released");
		} else {
			map.remove(press);
			map.remove(release);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// The width only grows: if columnsWidth gives less than the text needs, the text width
		// stays. An explicitly set preferred size is left alone.
		if (minColumns > 0 && !isPreferredSizeSet()) {
			size.width = Math.max(size.width,
					WidthManager.columnsWidth(this, minColumns));
		}
		return size;
	}

	@Override
	public Dimension getMaximumSize() {
		// Returning the preferred size keeps layouts from stretching the button.
		return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
	}
}
