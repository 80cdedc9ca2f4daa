/*
 * Draws solid lines of a fixed thickness along the chosen edges. It uses the separator color of
 * the look and feel, or else the component's foreground, and reserves insets only on those edges.
 */
package raltavio.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Border of lines on chosen sides (top, left, bottom, right, as in Insets).
 */
public class LineBorder extends AbstractBorder {
	private final int thickness;
	private final boolean top, left, bottom, right;

	public LineBorder(int thickness, boolean top, boolean left,
			boolean bottom, boolean right) {
		this.thickness = thickness;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y,
			int width, int height) {
		Color color = UIManager.getColor("Separator.foreground");
		g.setColor(color != null ? color : c.getForeground());
		if (top) {
			g.fillRect(x, y, width, thickness);
		}
		if (left) {
			g.fillRect(x, y, thickness, height);
		}
		if (bottom) {
			// Bottom and right lines start thickness pixels in from the far edge. For example,
			// height 20 and thickness 2 fill rows y+18 and y+19.
			g.fillRect(x, y + height - thickness, width, thickness);
		}
		if (right) {
			g.fillRect(x + width - thickness, y, thickness, height);
		}
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// The insets match the painted lines, so content laid out inside never covers them.
		insets.top = top ? thickness : 0;
		insets.left = left ? thickness : 0;
		insets.bottom = bottom ? thickness : 0;
		insets.right = right ? thickness : 0;
		return insets;
	}
}
