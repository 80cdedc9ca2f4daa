package raltavio.swing;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List cell renderer that lets another renderer draw the cell, then changes
 * the result.
 */
public abstract class WrapListCellRenderer implements ListCellRenderer<Object> {
	private final ListCellRenderer<Object> wrapped;

	@SuppressWarnings("unchecked")
	protected WrapListCellRenderer(ListCellRenderer<?> wrapped) {
		// The cast is unchecked: the wrapped renderer is then given any Object, so it must accept
		// the items of the lists it draws.
		this.wrapped = (ListCellRenderer<Object>) wrapped;
	}

	/**
	 * Change the cell drawn by the wrapped renderer.
	 *
	 * @param c The component of the wrapped renderer
	 * @param value The list item
	 * @return The component to draw
	 */
	public abstract Component transform(Component c, Object value);

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// The wrapped renderer may return one shared component for every cell, so transform should
		// set each property it changes on every call.
		return transform(wrapped.getListCellRendererComponent(list, value,
				index, isSelected, cellHasFocus), value);
	}
}
