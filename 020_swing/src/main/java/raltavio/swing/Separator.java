package raltavio.swing;

import java.awt.Dimension;

import javax.swing.JSeparator;

/**
 * Horizontal separator line that stretches only in width.
 */
public class Separator extends JSeparator {
	public Separator() {
		super(HORIZONTAL);
	}

	@Override
	public Dimension getMaximumSize() {
		if (isMaximumSizeSet()) {
			return super.getMaximumSize();
		}
		// The width is unbounded and the height is fixed at the preferred height, so layouts
		// stretch the line sideways only.
		return new Dimension(TableLayout.INFINITE, getPreferredSize().height);
	}
}
