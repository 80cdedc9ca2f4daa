package raltavio.swing;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * Toggle button, left aligned in its cell.
 */
public class ToggleButton extends JToggleButton {
	public ToggleButton(Action action) {
		super(action);
		// Layouts that read the X alignment use it to put the button at the left of a cell wider
		// than it.
		setAlignmentX(LEFT_ALIGNMENT);
	}
}
