/*
 * Notification that the assignments of one event changed, carrying that event.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Event;

public class EventAssignsChangedEvent implements CompetitionDataEvent {

	private final Event event;

	public EventAssignsChangedEvent(Event event) {
		this.event = event;
	}

	public Event getSubject() {
		return event;
	}

	/**
	 * Matches by primary key, not identity; null never matches.
	 */
	public boolean isEvent(Event e) {
		if (null == e)
			return false;
		return this.event.getPk().equals(e.getPk());
	}
}
