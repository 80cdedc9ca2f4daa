/*
 * Wraps another list cell renderer so each item first goes through a format function. Combo boxes
 * and lists can then show converted values while the wrapped renderer still draws them.
 */
package raltavio.swing;

import java.awt.Component;
import java.util.function.UnaryOperator;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders the value that a format gives for an item with another renderer.
 */
final class FormatListCellRenderer implements ListCellRenderer<Object> {
	private final ListCellRenderer<Object> renderer;
	private final UnaryOperator<Object> format;

	FormatListCellRenderer(ListCellRenderer<? super Object> renderer,
			UnaryOperator<Object> format) {
		this.renderer = renderer;
		this.format = format;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		value = format.apply(value);
		// A null result from the format is drawn as a single space rather than passed on.
		return renderer.getListCellRendererComponent(list,
				value != null ? value : " ", index, isSelected, cellHasFocus);
	}
}
