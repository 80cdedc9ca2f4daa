package raltavio.competition;

import java.util.Date;

/** An event (one phase of a series) of the competition. */
public interface Event {
	boolean isSyncro();
	Series getSeries();
	/**
	 * getAge uses the current year when this is null.
	 */
	Date getStartDate();
	JudgeType getJudgeType(int position);
}
