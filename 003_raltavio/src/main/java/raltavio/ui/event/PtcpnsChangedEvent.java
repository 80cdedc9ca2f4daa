/*
 * Notification that a competition's participants changed; the subject is the competition.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Competition;

public class PtcpnsChangedEvent implements CompetitionDataEvent {

	private final Competition comp;

	public PtcpnsChangedEvent(Competition comp) {
		this.comp = comp;
	}

	public Competition getSubject() {
		return comp;
	}

}
