package raltavio.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * Gives components a common width.
 */
public class WidthManager {
	private WidthManager() {
	}

	/**
	 * Resize components to have same preferred width,
	 * defined by the maximum preferred width.
	 *
	 * @param components
	 */
	public static void layoutPreferredWidth(JComponent...components) {
		// With no component or one there is nothing to match.
		if (components.length > 1) {
			int maxWidth = 0;
			for (JComponent c : components) {
				int w = c.getPreferredSize().width;
				if (w > maxWidth) {
					maxWidth = w;
				}
			}
			// E.g. preferred widths 40, 60 and 55 all become 60 and the heights stay. The width is
			// fixed from then on, so later text changes no longer change it.
			for (JComponent c : components) {
				Dimension sz = c.getPreferredSize();
				if (sz.width != maxWidth) {
					c.setPreferredSize(new Dimension(maxWidth, sz.height));
				}
			}
		}
	}

	/**
	 * Let components grow in width, so that components in one column all
	 * take the width of the column.
	 *
	 * @param components
	 */
	public static void layoutMaximumWidth(JComponent...components) {
		for (JComponent c : components) {
			growWidth(c);
		}
	}

	/**
	 * Let every component in a column of a group grow to the column width.
	 *
	 * @param group Layout group
	 * @param col Column index
	 */
	public static void layoutMaximumWidth(TableLayout.Group group, int col) {
		for (Component c : group.getColumnComponents(col)) {
			growWidth(c);
		}
	}

	/**
	 * Width of a component that shows the given number of characters.
	 */
	static int columnsWidth(JComponent c, int columns) {
		Insets insets = c.getInsets();
		// The width of 'm' counts for each character: 10 columns with an 8-pixel 'm' and insets 2
		// and 2 give 84.
		return columns * c.getFontMetrics(c.getFont()).charWidth('m')
				+ insets.left + insets.right;
	}

	private static void growWidth(Component c) {
		// Only the width becomes unbounded; the height keeps its current maximum, so the component
		// does not stretch vertically.
		c.setMaximumSize(new Dimension(TableLayout.INFINITE,
				c.getMaximumSize().height));
	}
}
