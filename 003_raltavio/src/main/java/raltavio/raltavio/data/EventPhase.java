/*
 * Persistent row that, for one event and phase number, stores the pk of another event in
 * phaseEventPk. The pair eventPk and phase forms the composite key, declared through EventPhasePK,
 * whose field names these two @Id fields match.
 */
package raltavio.raltavio.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Table(name="event_phase")
@IdClass(EventPhasePK.class)
public class EventPhase implements Serializable {

	@Id
	@Column(name="event_pk")
	private int eventPk;
	
	@Id
	private int phase;
	
	@Column(name="phase_event_pk")
	private int phaseEventPk;

	public int getEventPk() {
		return eventPk;
	}

	public void setEventPk(int eventPk) {
		this.eventPk = eventPk;
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public int getPhaseEventPk() {
		return phaseEventPk;
	}

	public void setPhaseEventPk(int phaseEventPk) {
		this.phaseEventPk = phaseEventPk;
	}
}
