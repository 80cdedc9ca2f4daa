/*
 * Popup for choosing one event: events sorted by name through EventCtrl, a searchable list, and a
 * button to create a new event. Picking from the list or a newly added event sets selectedEvent
 * and fires the popup's action; getValue returns it.
 */
package raltavio.gui;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.cmp.EventNameCmp;
import raltavio.swing.Button;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPane;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

public class EventSelectPopup extends PopupPane implements ActionListener, AddListener<Event> {
	private final EventCtrl ec;
	private final ListComponent list;
	private Event selectedEvent;
	
	public EventSelectPopup(CompetitionGUICtrl cgc, List<Event> events, Event selectedEvent) {
		ec = cgc.getEventCtrl();
		TableLayout layout = new TableLayout(this, 2, 1);
		layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
		// Sorts the caller's list in place; EventGroupProps passes a list already filtered to
		// events outside any group.
		Collections.sort(events, new EventNameCmp(ec));
		list = new ListComponent(events, 30, this);
		list.setListCellFormat(new EventNameFormat(ec));
		list.setSearchEnabled(true);
		layout.addComponent(list.createScrollPane(20), 0, 0);
		
		// A preselected event is kept as the value, so getValue returns it even if the user never
		// acts.
		if (selectedEvent != null) {
			list.setSelectedValue(selectedEvent, true);
			this.selectedEvent = selectedEvent;
		}
		layout.addComponent(new Button(new NewEventAction(cgc, this)), 1, 0);
		WidthManager.layoutMaximumWidth(layout.getRootGroup(), 0);
	}
	
	/**
	 * Offers the full list from the competition controller.
	 */
	public EventSelectPopup(CompetitionGUICtrl cgc, Event selectedEvent) {
		this(cgc, cgc.getCompetitionCtrl().getEvents(), selectedEvent);
	}

	@Override
	public Event getValue() {
		return selectedEvent;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == list) {
			selectedEvent = (Event)list.getSelectedValue();
			fireAction();
		}
	}

	@Override
	public void addPerformed(Event event) {
		selectedEvent = event;
		fireAction();
	}
}
