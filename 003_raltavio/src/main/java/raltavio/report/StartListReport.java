/*
 * Builds the XML start list report for the requested events. report() either puts every event
 * under one startlist element, whose header comes from the first event, or gives each event its
 * own startlist element when SEPARATE_EVENTS_OPTION is set. For each event, reportEvent writes the
 * event name, then one diver element per start-list entry through reportDiver, then the judges.
 * Events with no start list are skipped unless the request has a source. The result is the
 * Document that owns the report root.
 */
package raltavio.report;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StartListReport extends AbstractReport {

	/**
	 * Option keys checked with req.testOption; when set, each event gets its own startlist
	 * element.
	 */
	public static final String SEPARATE_EVENTS_OPTION = "PRT_OPT_SEP_EVENTS";
	/**
	 * When set, no judges are written for any event.
	 */
	public static final String NO_JUDGES_OPTION = "PRT_OPT_PROTOCOL_NO_JUDGES";

	@Override
	public boolean supportsDate() {
		return true;
	}
	@Override
	public boolean supportsEvents() {
		return true;
	}
	public boolean supportsDivers() {
		return false;
	}

	private Element addStartListReport(Element parent,
			ReportRequest req,
			Event event) {
		// initReport returns an array of elements; only its first element is used, as the parent
		// for event elements.
		return initReport(parent, "startlist", req, event)[0];
	}

	private void reportDiver(Element parentElem, Diver diver, Event event,
			ReportRequest req, DiverCtrl dc) {

		Element diverElem = appendElem(parentElem, "diver");

		appendText(diverElem, "pos", Integer.toString(diver.getPosition()));
		appendText(diverElem, "name", dc.getName(diver, req.nameFormat));
		appendText(diverElem, "team", dc.getTeamName(diver));
		appendText(diverElem, "team2", dc.getTeam2Name(diver, 0, false));
		// Short variants cap the name at 32 characters and the team names at 20, for narrow
		// layouts.
		appendText(diverElem, "short-name", dc.getName(diver, req.nameFormat.limitLength(32)));
		appendText(diverElem, "short-team", dc.getTeamName(diver, 20, true));
		appendText(diverElem, "short-team2", dc.getTeam2Name(diver, 20, true));
		appendPtcpnYOB(diverElem, "yob", dc.getParticipants(diver));
		final int startPoints = diver.getStartPoints();
		// Both 0 and -1 count as no start points, so the start-points element is left out for
		// them.
		if ((startPoints != 0) && (startPoints != -1)) {
			appendText(diverElem, "start-points", req.formatResult(startPoints));
		}
	}

	private void reportEvent(Element parentElem, Event event, ReportRequest req) {
		final EventCtrl ec = req.comp.getEventCtrl();
		final DiverCtrl dc = req.comp.getDiverCtrl();

		Element eventElem = appendElem(parentElem, "event");

		appendText(eventElem, "event-name", ec.getEventName(event));

		Element slElem = appendElem(eventElem, "startlist");

		for (Diver diver : ec.getStartList(event)) {
			reportDiver(slElem, diver, event, req, dc);
		}

		// Append Judges
		if (!req.testOption(NO_JUDGES_OPTION) && (ec.getJudgeCountA(event) > 0)) {
			appendJudges(eventElem, event, req);
		}
	}

	@Override
	public Document report(ReportRequest req) {

		Element report = initReportDocument();

		final boolean separateEvents = req.testOption(SEPARATE_EVENTS_OPTION);

		Element slElem = null;
		final List<Event> events = req.getEvents();
		// In combined mode the single startlist is created before the loop, from the first event;
		// with no events nothing is created and the loop does not run.
		if (!separateEvents && !(events.isEmpty())) {
			slElem = addStartListReport(report, req, events.get(0));
		}

		// With a source the start lists are not checked, so every requested event is reported.
		final boolean checkStartList = !req.hasSource();

		for (Event event : events) {

			if (checkStartList && !(req.comp.getEventCtrl().hasStartList(event)))
				continue;

			if (separateEvents) {
				slElem = addStartListReport(report, req, event);
			}

			// slElem is either the shared element from above or the one just made for this event.
			reportEvent(slElem, event, req);

		}

		return report.getOwnerDocument();
	}
}
