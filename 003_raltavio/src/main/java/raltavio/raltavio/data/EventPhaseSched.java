/*
 * Persistent schedule for one phase of an event, keyed by event pk and phase number through
 * EventPhasePK. Start and end are kept as primitive seconds since the epoch and turned into Date
 * objects in the accessors.
 */
package raltavio.raltavio.data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Table(name="event_phase_sched")
@IdClass(EventPhasePK.class)
public class EventPhaseSched implements Serializable {

	@Id
	@Column(name="event_pk")
	private int eventPk;
	
	@Id
	private int phase;
	
	/**
	 * Primitive long, so an unset time reads back as the epoch rather than null.
	 */
	@Column(name="start_time")
	private long startTime;
	
	@Column(name="end_time")
	private long endTime;
	
	@Column(name="sched_descr",length=200)
	private String schedDescr;

	public EventPhaseSched() {
	}
	
	/**
	 * Copies the event's times, so the event needs both start and end set; the setters call
	 * getTime on the Date and a null one throws NullPointerException.
	 */
	public EventPhaseSched(Event event, int phase) {
		eventPk = event.getPk();
		this.phase = phase;
		setStartTime(event.getStartTime());
		setEndTime(event.getEndTime());
	}
	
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
	public Date getStartTime() {
		return new Date(startTime * 1000);
	}
	/**
	 * Milliseconds below a whole second are dropped by the division.
	 */
	public void setStartTime(Date time) {
		startTime = time.getTime()/1000;
	}
	public Date getEndTime() {
		return new Date(endTime * 1000);
	}
	public void setEndTime(Date time) {
		endTime = time.getTime()/1000;
	}
	public String getSchedDescr() {
		return schedDescr;
	}
	public void setSchedDescr(String schedDescr) {
		this.schedDescr = schedDescr;
	}
}
