/*
 * Renders an Event list cell as its name resolved through EventCtrl, returning null for a null
 * cell and the localized unnamed label for a nameless event.
 */
package raltavio.gui;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;
import raltavio.swing.ListCellFormat;

public final class EventNameFormat implements ListCellFormat {
	private final EventCtrl ec;

	EventNameFormat(EventCtrl ec){
		this.ec = ec;
	}

	@Override
	public Object formatCell(Object cell) {
		Event event = (Event) cell;
		if (event == null) {
			return null;
		}
		String name = event.getName(ec);
		if (name == null) {
			name = RaltavioGUI.getString("label.unnamed");
		}
		return name;
	}	
}
