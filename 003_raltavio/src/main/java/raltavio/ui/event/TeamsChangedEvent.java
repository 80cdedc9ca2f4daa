/*
 * Notification that a competition's teams changed; the subject is the competition.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Competition;

public class TeamsChangedEvent implements CompetitionDataEvent {

	private final Competition comp;

	public TeamsChangedEvent(Competition comp) {
		this.comp = comp;
	}

	public Competition getSubject() {
		return comp;
	}

}
