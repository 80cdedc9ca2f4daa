package raltavio.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that lets another renderer draw the cell, then changes
 * the result.
 */
public abstract class WrapTableCellRenderer implements TableCellRenderer {
	private final TableCellRenderer wrapped;

	/**
	 * The renderer is kept as given and used for every cell.
	 */
	protected WrapTableCellRenderer(TableCellRenderer wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * Change the cell drawn by the wrapped renderer.
	 *
	 * @param c The component of the wrapped renderer
	 * @param value The cell value
	 * @param row Row index (view)
	 * @param col Column index (view)
	 * @return The component to draw
	 */
	public abstract Component transform(Component c, Object value, int row,
			int col);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// row and column are view indexes, as JTable passes them; convert them through the table
		// before using them on the model. The wrapped renderer may reuse one component, so
		// transform should reset what it changes.
		return transform(wrapped.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column), value, row, column);
	}
}
