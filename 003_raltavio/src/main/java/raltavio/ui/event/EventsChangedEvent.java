/*
 * Notification that a competition's events changed; the subject is the competition.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Competition;

public class EventsChangedEvent implements CompetitionDataEvent {

	private final Competition comp;

	public EventsChangedEvent(Competition comp) {
		this.comp = comp;
	}

	public Competition getSubject() {
		return comp;
	}

}
