/*
 * Notification that the dives of one diver changed, carrying that diver.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Diver;

public class DivesChangedEvent implements CompetitionDataEvent {

	private final Diver diver;

	public DivesChangedEvent(Diver diver) {
		this.diver = diver;
	}

	public Diver getSubject() {
		return diver;
	}

	/**
	 * Matches by primary key, not identity; null never matches.
	 */
	public boolean isDiver(Diver d) {
		if (null == d)
			return false;
		return this.diver.getPk().equals(d.getPk());
	}
}
