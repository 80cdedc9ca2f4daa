/*
 * Table model over a caller-supplied list of EventCheck, held as given, with five columns: event
 * name, start time, and three booleans for judges, start list and divers. remove and update change
 * that same list and fire the matching row events so the table redraws.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;

import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class EventCheckTableModel extends AbstractTableModel {
	private final List<EventCheck> list;

	public EventCheckTableModel(List<EventCheck> list) {
		this.list = list;
	}

	public List<EventCheck> getEvents() {
		return list;
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (col == 0) {
			return String.class;
		}
		if (col == 1) {
			return Date.class;
		}
		return Boolean.class;
	}

	@Override
	public String getColumnName(int col) {
		switch(col) {
		case 0:
			return RaltavioGUI.getString("checkdisp.event.label");
		case 1:
			return RaltavioGUI.getString("checkdisp.date.label");
		case 2:
			return RaltavioGUI.getString("checkdisp.judges.label");
		case 3:
			return RaltavioGUI.getString("checkdisp.startlist.label");
		case 4:
			return RaltavioGUI.getString("checkdisp.divers.label");
		default:
			throw new IllegalStateException(Integer.toString(col));
		}
	}

	@Override
	public int getRowCount() {
		return list.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		EventCheck e = list.get(row);
		switch(col) {
		case 0:
			return e.eventName;
		case 1:
			return e.event.getStartTime();
		case 2:
			// Inverted so that a ticked cell marks a failed check rather than a passing one.
			return !e.judgesOk;
		case 3:
			return !e.startlistOk;
		case 4:
			return !e.diversOk;
		default:
			throw new IllegalStateException(Integer.toString(col));
		}
	}

	/**
	 * Matches with isEvent instead of equality, and each matching row is removed and reported as a
	 * one-row deletion at its index.
	 */
	public void remove(Event event) {
		for (int i=0; i < list.size(); i++) {
			EventCheck ec = list.get(i);
			if (ec.isEvent(event)) {
				list.remove(i);
				fireTableRowsDeleted(i, i);
			}
		}
	}

	/**
	 * Replaces the row whose check equals the given one; a check with no equal entry is not
	 * appended.
	 */
	public void update(EventCheck event) {
		int i = list.indexOf(event);
		if (i != -1) {
			list.set(i, event);
			fireTableRowsUpdated(i, i);
		}
	}
}
