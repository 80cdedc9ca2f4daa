/*
 * Adapts a ReportRequest to ReportSource. The competition context wraps the request's competition
 * and its entity manager, and the date comes from the request. The event, diver and event-diver
 * lists are returned as null.
 */
package raltavio.gui.prt;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.raltavio.compapi.CompetitionContextImpl;
import raltavio.report.ReportRequest;
import raltavio.report.ReportSource;

import java.util.Date;
import java.util.List;

public class ReportSourceImpl implements ReportSource {
	public final ReportRequest req;

	public ReportSourceImpl(ReportRequest req) {
		this.req = req;
	}

	@Override
	public CompetitionContext getCompetition() {
		// Creates a new context on each call.
		return new CompetitionContextImpl(req.comp, req.comp.getEntityManager());
	}

	public List<Event> getEvents() {
		return null;
	}

	public List<Diver> getDivers() {
		return null;
	}

	public List<ReportSource.EventDivers> getEventDivers() {
		return null;
	}

	public Date getDate() { return req.date; }
}
