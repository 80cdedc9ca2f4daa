/*
 * Notification that one judge's assignments changed, carrying that judge.
 */
package raltavio.ui.event;

import raltavio.raltavio.data.Judge;

public class JudgeAssignsChangedEvent implements CompetitionDataEvent {

	private final Judge judge;

	public JudgeAssignsChangedEvent(Judge judge) {
		this.judge = judge;
	}

	public Judge getSubject() {
		return judge;
	}

}
