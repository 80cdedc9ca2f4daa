package raltavio.swing;

/**
 * Converts a list item to the value shown in its cell.
 */
public interface ListCellFormat {
	/**
	 * @param value List item
	 * @return Value to show (its text is shown), or null for an empty cell
	 */
	Object formatCell(Object value);
}
