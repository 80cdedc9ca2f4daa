/*
 * Persistent record linking a judge to an optional event and an optional start and end time. Times
 * are nullable Long seconds since the epoch; the accessors map null to null and otherwise scale
 * between seconds and milliseconds.
 */
package raltavio.raltavio.data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name="judge_unavail")
public class JudgeUnavail implements Serializable {

	public static final String SEQUENCE = "JUDGE_UNAVAIL";
	
	@Id
	@Column(nullable=false)
	private Integer pk;
	
	@Column(name="judge_pk",nullable=false)
	private Integer judgePk;
	
	/**
	 * Unlike judgePk this column has no nullable=false, so a row need not name an event.
	 */
	@Column(name="event_pk")
	private Integer eventPk;
	
	private Long start;
	
	private Long end;

	public Integer getPk() {
		return pk;
	}

	public void setPk(Integer pk) {
		this.pk = pk;
	}

	public Integer getJudgePk() {
		return judgePk;
	}

	public void setJudgePk(Integer judgePk) {
		this.judgePk = judgePk;
	}

	public Integer getEventPk() {
		return eventPk;
	}

	public void setEventPk(Integer eventPk) {
		this.eventPk = eventPk;
	}

	public Date getStart() {
		if (start != null)
			return new Date(start*1000);
		else
			return null;
	}

	/**
	 * Integer division drops sub-second parts: 2999 ms is stored as 2 and read back as 2000 ms.
	 */
	public void setStart(Date start) {
		if (start != null)
			this.start = start.getTime()/1000;
		else
			this.start = null;
	}

	public Date getEnd() {
		if (end != null)
			return new Date(end*1000);
		else
			return null;
	}

	public void setEnd(Date end) {
		if (end != null)
			this.end = end.getTime()/1000;
		else
			this.end = null;
	}
}
