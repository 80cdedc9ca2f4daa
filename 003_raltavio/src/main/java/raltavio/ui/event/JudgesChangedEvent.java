/*
 * Notification that a competition's judges changed; the subject is the competition.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Competition;

public class JudgesChangedEvent implements CompetitionDataEvent {

	private final Competition comp;

	public JudgesChangedEvent(Competition comp) {
		this.comp = comp;
	}

	public Competition getSubject() {
		return comp;
	}

}
