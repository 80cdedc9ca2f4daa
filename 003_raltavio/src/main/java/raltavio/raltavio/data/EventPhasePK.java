/*
 * Composite key of event pk and phase number, used by EventPhase and EventPhaseSched.
 */
package raltavio.raltavio.data;

import java.io.Serializable;

public class EventPhasePK implements Serializable {

	public Integer eventPk;
	public Integer phase;

	public EventPhasePK() {
	}
	public EventPhasePK(Integer eventPk, Integer phase) {
		this.eventPk = eventPk;
		this.phase = phase;
	}
	/**
	 * Hashing only eventPk keeps keys that are equal under equals hashing alike; both fields must
	 * be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return eventPk.hashCode();
	}
	@Override
	public boolean equals(Object other) {
		if (other instanceof EventPhasePK) {
			EventPhasePK that = (EventPhasePK)other;
			return this.phase.equals(that.phase) &&
				this.eventPk.equals(that.eventPk);
		}
		else {
			return false;
		}
	}
}
