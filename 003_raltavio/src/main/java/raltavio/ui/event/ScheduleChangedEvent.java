/*
 * Notification that a competition's schedule changed; the subject is the competition.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Competition;

public class ScheduleChangedEvent implements CompetitionDataEvent {

	private final Competition comp;

	public ScheduleChangedEvent(Competition comp) {
		this.comp = comp;
	}

	public Competition getSubject() {
		return comp;
	}

}
