/*
 * Notification that one participant's events changed, carrying that participant.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Participant;

public class PtcpnEventsChangedEvent implements CompetitionDataEvent {

	private final Participant ptcpn;

	public PtcpnEventsChangedEvent(Participant ptcpn) {
		this.ptcpn = ptcpn;
	}

	/**
	 * Compares primary keys; unlike the other isX checks, the argument must not be null.
	 */
	public boolean isParticipant(Participant ptcpn) {
		return this.ptcpn.getPk().equals(ptcpn.getPk());
	}

	public Participant getSubject() {
		return ptcpn;
	}
}
