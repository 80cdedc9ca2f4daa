/*
 * Builds the XML team list report in one of two layouts. With GROUP_BY_EVENTS_OPTION, each
 * requested event lists the teams of its participants with a count per team. Otherwise, each
 * competition team is listed by name with its number of starts, split into normal, syncro and team
 * starts, filtered to req.date when one is set. With PRINT_EVENTS_OPTION each team also gets its
 * events with per-event counts. Both layouts write team elements through reportTeam, and teams
 * with no starts are left out.
 */
package raltavio.report;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.data.cmp.EventNameCmp;
import raltavio.raltavio.data.cmp.TeamNameCmp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TeamListReport extends AbstractReport {

	/**
	 * When set, report() groups teams under each event instead of listing every team once.
	 */
	public static final String GROUP_BY_EVENTS_OPTION = "PRT_OPT_GROUP_BY_EVENTS";
	/**
	 * Only used in the ungrouped layout: adds an events list with per-event start counts under
	 * each team.
	 */
	public static final String PRINT_EVENTS_OPTION = "PRT_OPT_PRINT_EVENTS";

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

	/**
	 * Writes one team element with its counts and 1-based position. events and eventStartCounts
	 * are either both null, as in the grouped layout, or eventStartCounts holds a count for every
	 * event key in events.
	 */
	private void reportTeam(Element parentElem,
			ReportRequest req,
			Team team,
			int startCount,
			int normalStartCount,
			int syncroStartCount,
			int teamStartCount,
			int pos,
			List<Event> events,
			Map<Integer, Integer> eventStartCounts) {

		TeamCtrl tc = req.comp.getTeamCtrl();

		Element teamElem = appendElem(parentElem, "team");
		teamElem.setAttribute("pos", Integer.toString(pos));

		appendText(teamElem, "name", tc.getName(team));
		appendText(teamElem, "short-name", team.getShortName());
		appendText(teamElem, "limited-name", tc.getName(team, 32, false));
		appendText(teamElem, "start-count", Integer.toString(startCount));
		appendText(teamElem, "normal-start-count", Integer.toString(normalStartCount));
		appendText(teamElem, "syncro-start-count", Integer.toString(syncroStartCount));
		appendText(teamElem, "team-start-count", Integer.toString(teamStartCount));

		if (events != null) {

			// Sorts the caller's list in place by event name before writing it.
			Collections.sort(events, new EventNameCmp(req.comp.getEventCtrl()));

			EventCtrl ec = req.comp.getEventCtrl();
			Element eventsElem = appendElem(teamElem, "events");

			for (Event event : events) {
				Element eventElem = appendElem(eventsElem, "event");

				appendText(eventElem, "name", ec.getEventName(event));
				appendText(eventElem, "start-count", Integer.toString(eventStartCounts.get(event.getPk())));
			}
		}
	}

	/**
	 * Counts one start per participant of the event, and adds one to the count of both its team
	 * and its team2 when present. Example: P1 in team X, P2 in team X with team2 Y gives
	 * startCount 2, X=2, Y=1. Teams keep first-seen order until they are sorted by name.
	 */
	private void reportEvent(Element teamlistElem, ReportRequest req, Event event) {

		EventCtrl ec = req.comp.getEventCtrl();
		ParticipantCtrl pc = req.comp.getParticipantCtrl();

		List<Team> teams = new ArrayList<Team>();
		Map<Integer, Integer> teamCount = new HashMap<Integer, Integer>();

		int startCount = 0;

		for (Participant ptcpn : ec.getParticipants(event)) {

			Team team = pc.getTeam(ptcpn);
			Integer count;

			if (team != null) {
				count = teamCount.get(team.getPk());
				if (count != null)
					teamCount.put(team.getPk(), count + 1);
				else {
					teams.add(team);
					teamCount.put(team.getPk(), 1);
				}
			}

			team = pc.getTeam2(ptcpn);
			if (team != null) {
				count = teamCount.get(team.getPk());
				if (count != null)
					teamCount.put(team.getPk(), count + 1);
				else {
					teams.add(team);
					teamCount.put(team.getPk(), 1);
				}
			}

			startCount++;
		}

		// An event with no participants writes no element at all.
		if (startCount == 0) return;

		Element eventElem = appendElem(teamlistElem, "event");
		appendText(eventElem, "name", ec.getEventName(event));
		appendText(eventElem, "start-count", Integer.toString(startCount));

		Collections.sort(teams, new TeamNameCmp(req.comp));

		int pos = 1;
		for (Team t : teams) {
			// The grouped layout reports only the per-event team count, so the split counts are
			// passed as zero and no events list is written.
			reportTeam(eventElem, req, t, teamCount.get(t.getPk()), 0, 0, 0, pos++,
					null, null);
		}
	}

	@Override
	public Document report(ReportRequest req) {

		Element reportElem = initReportDocument();

		if (req.testOption(GROUP_BY_EVENTS_OPTION)) {

			Element teamlistElem = appendElem(reportElem, "teamlist");

			addReportHeader(teamlistElem, req);

			for (Event event : req.getEvents()) {
				reportEvent(teamlistElem, req, event);
			}

		} else {

			final boolean printEvents = req.testOption(PRINT_EVENTS_OPTION);

			Element teamlistElem = appendElem(reportElem, "teamlist");

			addReportHeader(teamlistElem, req);

			TeamCtrl tc = req.comp.getTeamCtrl();
			ParticipantCtrl pc = req.comp.getParticipantCtrl();

			// The team list is sorted in place by name, which sets the order and positions of the
			// output.
			List<Team> teams = req.comp.getTeams();

			Collections.sort(teams, new TeamNameCmp(req.comp));

			int pos = 1;
			List<Event> events = new ArrayList<Event>();
			Map<Integer, Integer> eventStartCounts = new HashMap<Integer, Integer>();

			for (Team team : teams) {

				// The same list and map are reused for each team, so they must be cleared first;
				// reportTeam also sorts the events list.
				events.clear();
				eventStartCounts.clear();

				// Calculate #starts
				int startCount = 0;
				int normalStartCount = 0;
				int syncroStartCount = 0;
				int teamStartCount = 0;
				for (Participant p : tc.getParticipants(team)) {

					List<Event> ptcpnEvents = pc.getEvents(p);
					// With a date set, events not held on that date are removed, so every count
					// below covers only that day.
					if (req.date != null) {

						Iterator<Event> ei = ptcpnEvents.iterator();
						while (ei.hasNext()) {
							if (!ei.next().isOnDate(req.date))
								ei.remove();
						}
					}

					// startCount counts participant-event pairs: two participants in one event
					// give 2.
					startCount += ptcpnEvents.size();

					// Syncro takes precedence over team event; each start falls in exactly one of
					// the three counts, so they add up to startCount.
					for (Event event : ptcpnEvents) {
						if (event.isSyncro())
							syncroStartCount++;
						else if (event.isTeamEvent())
							teamStartCount++;
						else
							normalStartCount++;
					}

					// Collects each distinct event once, in first-seen order, with the number of
					// the team's participants starting in it. Example: P1 in E1 and E2, P2 in E1
					// gives E1→2 and E2→1.
					if (printEvents) {
						for (Event event : ptcpnEvents) {
							Integer eventStartCount = eventStartCounts.get(event.getPk());
							if (eventStartCount == null) {
								events.add(event);
								eventStartCounts.put(event.getPk(), 1);
							}
							else {
								eventStartCounts.put(event.getPk(), eventStartCount + 1);
							}
						}
					}
				}

				// Teams with no starts are skipped and take no position number, so positions stay
				// consecutive.
				if (startCount == 0) continue;

				reportTeam(teamlistElem, req, team, startCount,
						normalStartCount, syncroStartCount, teamStartCount,
						pos++, events, eventStartCounts);
			}
		}

		return reportElem.getOwnerDocument();
	}
}
