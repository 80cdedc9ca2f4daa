/*
 * Notification that the properties of one event changed, carrying that event.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Event;

public class EventPropsChangedEvent implements CompetitionDataEvent {

	private final Event event;

	public EventPropsChangedEvent(Event event) {
		this.event = event;
	}

	public Event getSubject() {
		return event;
	}
}
