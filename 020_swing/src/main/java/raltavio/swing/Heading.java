package raltavio.swing;

import java.awt.Font;

/**
 * Bold heading label, centered in its cell.
 */
public class Heading extends Label {
	public Heading(String text) {
		// Does not stretch; bold is derived from the current font.
		super(text, false);
		setAlignmentX(CENTER_ALIGNMENT);
		setFont(getFont().deriveFont(Font.BOLD));
	}
}
