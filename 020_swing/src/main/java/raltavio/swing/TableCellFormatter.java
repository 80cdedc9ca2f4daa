package raltavio.swing;

/**
 * Converts a table cell value to the text that shows it.
 */
public interface TableCellFormatter {
	/**
	 * Called for every painted cell of its column. The result replaces the raw value in a
	 * DefaultTableCellRenderer.
	 */
	String format(Object value);
}
