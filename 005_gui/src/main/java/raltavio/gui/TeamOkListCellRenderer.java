/*
 * Wraps another list renderer and draws teams that are not allowed to compete in red.
 */
package raltavio.gui;

import raltavio.raltavio.data.Team;
import raltavio.swing.WrapListCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ListCellRenderer;

public class TeamOkListCellRenderer extends WrapListCellRenderer {

	public TeamOkListCellRenderer(ListCellRenderer wrapped) {
		super(wrapped);
	}

	public Component transform(Component c, Object v) {
		// Expects Team values only; null values and teams that are allowed to compete keep the
		// wrapped renderer's color.
		if (v != null && !((Team) v).getOkToCompete()) {
			c.setForeground(Color.RED);
		}
		return c;
	}
}
