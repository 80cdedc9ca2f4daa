/*
 * Renders list cells that hold either an Event, named through EventCtrl, or otherwise an
 * EventGroup by its own name; a null name becomes the localized unnamed label.
 */
package raltavio.gui;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.swing.ListCellFormat;

public final class EventOrGroupNameFormat implements ListCellFormat {
	private final EventCtrl ec;
	
	EventOrGroupNameFormat(EventCtrl ec){
		this.ec = ec;
	}

	@Override
	public Object formatCell(Object cell) {
		String name;
		if (cell instanceof Event) {
			name = ((Event)cell).getName(ec);
		}
		else {
			name = ((EventGroup)cell).getName();
		}
		if (name == null) {
			return RaltavioGUI.getString("label.unnamed");
		}
		return name;
	}
}
