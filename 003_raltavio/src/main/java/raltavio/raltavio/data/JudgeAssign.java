/*
 * Persistent row placing a judge at a panel and position in an event, keyed by event, panel and
 * position through JudgeAssignPK. It converts to and from the raltavio.raltavio.JudgeAssign value
 * type, storing the panel as its int value.
 */
package raltavio.raltavio.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Table(name="judge_assign")
@IdClass(JudgeAssignPK.class)
public class JudgeAssign implements Serializable {

	@Column(name="judge_pk",nullable=false)
	private Integer judgePk;
	
	@Id
	@Column(name="event_pk", nullable=false)
	private Integer eventPk;

	@Id
	private int panel;

	@Id
	private int pos;

	public JudgeAssign() {
	}
	
	/**
	 * Copies only panel and position; judgePk and eventPk stay null until set.
	 */
	public JudgeAssign(raltavio.raltavio.JudgeAssign ja) {
		panel = ja.panel.value;
		pos = ja.pos;
	}
	
	public JudgeAssign(Event event, Judge judge, raltavio.raltavio.JudgeAssign ja) {
		judgePk = judge.getPk();
		eventPk = event.getPk();
		panel = ja.panel.value;
		pos = ja.pos;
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

	public int getPanel() {
		return panel;
	}

	public void setPanel(int panel) {
		this.panel = panel;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
	
	/**
	 * Builds the value type from the stored int panel and position; judge and event keys are not
	 * carried over.
	 */
	public raltavio.raltavio.JudgeAssign toJudgeAssign() {
		return new raltavio.raltavio.JudgeAssign(panel, pos);
	}
}
