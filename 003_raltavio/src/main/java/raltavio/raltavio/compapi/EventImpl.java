/*
 * Exposes a stored event through the API Event interface, converting its event format to a Series
 * and its judge types to their API types.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Event;
import raltavio.competition.JudgeType;
import raltavio.competition.Series;

import java.util.Date;

public class EventImpl implements Event {
	final raltavio.raltavio.data.Event event;
	
	public EventImpl(raltavio.raltavio.data.Event event) {
		this.event = event;
	}

	@Override
	public boolean isSyncro() {
		return event.isSyncro();
	}

	@Override
	public Series getSeries() {
		return event.getEventFormat().toSeries();
	}

	@Override
	public Date getStartDate() {
		return event.getStartTime();
	}

	@Override
	public JudgeType getJudgeType(int position) {
		// The internal judge type is dereferenced for its apiType, so a null from getJudgeType
		// throws here.
		return event.getJudgeType(position).apiType;
	}
	
}
