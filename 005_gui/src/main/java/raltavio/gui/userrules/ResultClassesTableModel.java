/*
 * Table model that shows a Series' result classes read-only, with column 0 holding the name and
 * column 1 the result text.
 */
package raltavio.gui.userrules;

import raltavio.raltavio.userrules.Series;
import raltavio.gui.RaltavioGUI;

import javax.swing.table.AbstractTableModel;

public class ResultClassesTableModel extends AbstractTableModel {
	private final Series series;

	public ResultClassesTableModel(Series series) {
		this.series = series;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}
	@Override
	public Class<?> getColumnClass(int col) {
		return String.class;
	}
	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return RaltavioGUI.getString("userrules.resultClass.col.name");
		case 1:
			return RaltavioGUI.getString("userrules.resultClass.col.result");
		default:
			return "?";
		}
	}
	@Override
	public int getRowCount() {
		// A null list shows as an empty table; getValueAt is only asked for rows below this count.
		if (series.resultClasses == null) return 0;
		return series.resultClasses.size();
	}
	@Override
	public Object getValueAt(int row, int col) {
		// Any column other than 0 shows the result's toString.
		Series.ResultClass rc = (Series.ResultClass) series.resultClasses.get(row);
		if (col == 0) {
			return rc.name;
		} else {
			return rc.getResult().toString();
		}
	}
}
