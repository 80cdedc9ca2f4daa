package raltavio.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Table: Enter or a double click activates the selected row; columns may be
 * sized by a sample text, aligned and formatted.
 */
public class Table extends JTable {
	private ActionListener selectListener;
	/** Renderers by model column. */
	private final Map<Integer, TableCellRenderer> renderers = new HashMap<>();
	/**
	 * Format renderers by model column. A renderer in renderers wins over one here.
	 */
	private final Map<Integer, FormatRenderer> formatRenderers = new HashMap<>();

	/**
	 * @param model Table data
	 * @param activateListener Listener of activation (Enter, double click),
	 * or null
	 */
	public Table(TableModel model, ActionListener activateListener) {
		super(model);
		setAlignmentX(LEFT_ALIGNMENT);
		// The lambda reads the field each time it is called, so it gives whatever
		// setSelectListener set last.
		Activation.install(this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
				getSelectionModel(), activateListener, () -> selectListener);
	}

	/**
	 * Set the listener of row selection changes.
	 */
	public void setSelectListener(ActionListener selectListener) {
		this.selectListener = selectListener;
	}

	/**
	 * Set the font; rows grow to fit it.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (font != null) {
			// Rows only grow, by 2 pixels over the font's line height: a 16-pixel line gives at
			// least 18. A smaller font keeps the taller rows.
			setRowHeight(Math.max(getRowHeight(),
					getFontMetrics(font).getHeight() + 2));
		}
	}

	/**
	 * Make a column as wide as a sample text; the column may grow.
	 */
	public void setColWidth(int col, String sample) {
		setColWidth(col, sample, true);
	}

	/**
	 * Make a column as wide as a sample text.
	 *
	 * @param resizable Whether the column may grow or shrink
	 */
	public void setColWidth(int col, String sample, boolean resizable) {
		// The width is the text plus the intercell spacing plus 6 pixels: text 60 wide with
		// spacing 1 gives 67. col indexes the column model (view order), not the model like the
		// renderer maps.
		int width = getFontMetrics(getFont()).stringWidth(sample)
				+ getIntercellSpacing().width + 6;
		TableColumn column = getColumnModel().getColumn(col);
		column.setPreferredWidth(width);
		if (!resizable) {
			column.setMinWidth(width);
			column.setMaxWidth(width);
		}
	}

	/**
	 * Show a column through a formatter.
	 */
	public void setTableCellFormatter(int col, TableCellFormatter formatter) {
		// The formatter and the alignment share one renderer per column, so setting one keeps the
		// other.
		formatRenderers.computeIfAbsent(col, c -> new FormatRenderer())
				.formatter = formatter;
		repaint();
	}

	/**
	 * Align a column's text.
	 *
	 * @param alignment SwingConstants horizontal alignment (LEADING, ...)
	 */
	public void setColAlignment(int col, int alignment) {
		formatRenderers.computeIfAbsent(col, c -> new FormatRenderer())
				.setHorizontalAlignment(alignment);
		repaint();
	}

	/**
	 * Set the renderer of a column.
	 */
	public void setCellRenderer(int col, TableCellRenderer renderer) {
		renderers.put(col, renderer);
		repaint();
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// The maps are keyed by model column, so a column moved in the view keeps its renderer.
		int col = convertColumnIndexToModel(column);
		if (renderers.containsKey(col)) {
			return renderers.get(col);
		}
		if (formatRenderers.containsKey(col)) {
			return formatRenderers.get(col);
		}
		return super.getCellRenderer(row, column);
	}

	/**
	 * Put the table in a scroll pane showing the given number of rows.
	 */
	public JScrollPane createScrollPane(int rows) {
		// Sizes are read now, so call this after setColWidth and setFont. Example: 10 rows of
		// height 18 give a viewport 180 high.
		int width = 0;
		for (int i = 0; i < getColumnCount(); i++) {
			width += getColumnModel().getColumn(i).getPreferredWidth();
		}
		setPreferredScrollableViewportSize(
				new Dimension(width, rows * getRowHeight()));
		JScrollPane scrollPane = new JScrollPane(this);
		scrollPane.setAlignmentX(LEFT_ALIGNMENT);
		return scrollPane;
	}

	private static final class FormatRenderer extends DefaultTableCellRenderer {
		TableCellFormatter formatter;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Without a formatter the raw value is shown, and only the alignment applies.
			return super.getTableCellRendererComponent(table,
					formatter != null ? formatter.format(value) : value,
					isSelected, hasFocus, row, column);
		}
	}
}
