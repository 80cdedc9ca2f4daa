/*
 * Builds an XML DOM listing of competition participants, either grouped per event or as one
 * alphabetical list. report reads the request options once, then either loops over the request's
 * events and calls reportEvent, which calls reportPtcpn for each entrant, or walks all
 * participants itself and calls reportPtcpn with each one's events. Participants are sorted by a
 * comparator built from the request's name format and the competition locale. A running counter
 * becomes each entry's pos attribute, starting at 1 within each list.
 */
package raltavio.report;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.data.cmp.EventDateCmp;
import raltavio.raltavio.data.cmp.PtcpnNameCmp;
import raltavio.raltavio.data.cmp.TeamNameCmp;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PtcpnListReport extends AbstractReport {

    static public final String      GROUP_BY_EVENTS_OPTION = "PRT_OPT_GROUP_BY_EVENTS";
    static public final String      PRINT_EVENTS_OPTION = "PRT_OPT_PRINT_EVENTS";
    static public final String      PRINT_TIME_OPTION = "PRT_OPT_PRINT_EVENT_TIME";
    static public final String      PRINT_YOB_OPTION = "PRT_RESULTS_OPT_PRINT_YOB";

    static public final String      SEPARATE_EVENTS_OPTION = "PRT_OPT_SEP_EVENTS";

    static public final String      GROUP_BY_TEAMS_OPTION = "PRT_OPT_GROUP_BY_TEAM";
    static public final String      GROUP_BY_COUNTRIES_OPTION = "PRT_OPT_GROUP_BY_COUNTRIES";

    public boolean supportsDate() {
        return true;
    }

    public boolean supportsEvents() {
        return true;
    }

    public boolean supportsDivers() {
        return false;
    }

    /**
     * Appends one ptcpn element under parentElem. When the country grouping option is set and the
     * participant's team has a parent, the parent team is shown instead, so sub-team members
     * appear under their country. The year of birth is skipped when it is 0. A non-null events
     * list is sorted in place by start date before each event is written, and onlyTime picks a
     * time-only stamp over a full date and time.
     */
    private void reportPtcpn(Element parentElem, ReportRequest req, Participant ptcpn, boolean printYob,
            List<Event> events, boolean printTime, boolean onlyTime, ParticipantCtrl pc, int pos) {
        Element ptcpnElem = appendElem(parentElem, "ptcpn");
        ptcpnElem.setAttribute("pos", Integer.toString(pos));
        appendText(ptcpnElem, "name", ptcpn.getName(req.nameFormat));
        Team team = pc.getTeam(ptcpn);
        if (team != null && req.testOption(GROUP_BY_COUNTRIES_OPTION) && team.getParentTeamPk() != null) {
            team = req.comp.getTeamCtrl().getTeam(team.getParentTeamPk());
        }
        if (team != null) {
            appendText(ptcpnElem, "team", req.comp.getTeamCtrl().getNameWithNationality(team));
        }
        if (printYob && ptcpn.getYearOfBirth() != 0) {
            appendText(ptcpnElem, "birth-year", Integer.toString(ptcpn.getYearOfBirth()));
        }
        if (events != null) {
            Collections.sort(events, EventDateCmp.INSTANCE);
            EventCtrl ec = req.comp.getEventCtrl();
            Element eventsElem = appendElem(ptcpnElem, "events");
            for (Event event: events) {
                Element eventElem = appendElem(eventsElem, "event");
                appendText(eventElem, "name", ec.getEventName(event));
                if (printTime) {
                    Date date = event.getStartTime();
                    if (date != null) {
                        if (onlyTime) {
                            appendText(eventElem, "date", req.formatTime(date));
                        } else {
                            appendText(eventElem, "date", req.formatDateTime(date));
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends an event element with its name and, if printTime is set, its start. Only the time is
     * shown when the request is limited to one date, otherwise date and time. Entrants are then
     * sorted by name and written without events, numbered 1, 2, 3 in that order.
     */
    private void reportEvent(Element ptcpnlistElem, ReportRequest req, Event event, boolean printYob, boolean printTime,
            PtcpnNameCmp pnc, ParticipantCtrl pc) {
        EventCtrl ec = req.comp.getEventCtrl();
        Element eventElem = appendElem(ptcpnlistElem, "event");
        appendText(eventElem, "name", ec.getEventName(event));
        if (printTime) {
            Date date = event.getStartTime();
            if (date != null) {
                if (req.date != null) {
                    appendText(eventElem, "date", req.formatTime(date));
                } else {
                    appendText(eventElem, "date", req.formatDateTime(date));
                }
            }
        }
        List<Participant> ptcpns = ec.getParticipants(event);
        Collections.sort(ptcpns, pnc);
        int count = 0;
        for (Participant p: ptcpns) {
            ++count;
            reportPtcpn(eventElem, req, p, printYob, null, false, false, pc, count);
        }
    }

    public Document report(ReportRequest req) {
        Element reportElem = initReportDocument();
        boolean printYob = req.testOption(PRINT_YOB_OPTION);
        boolean printEventTime = req.testOption(PRINT_TIME_OPTION);
        PtcpnNameCmp pnc = new PtcpnNameCmp(req.nameFormat, req.comp.getLocale());
        ParticipantCtrl pc = req.comp.getParticipantCtrl();
        // With event grouping, all events share one ptcpnlist unless separate events is set. In
        // that case every event opens its own list, whose header names that event. For example,
        // three events without separation give one list whose header is passed a null event.
        if (req.testOption(GROUP_BY_EVENTS_OPTION)) {
            boolean sepEvents = req.testOption(SEPARATE_EVENTS_OPTION);
            Element ptcpnlistElem = null;
            for (Event event: req.getEvents()) {
                if (sepEvents || ptcpnlistElem == null) {
                    ptcpnlistElem = appendElem(reportElem, "ptcpnlist");
                    addReportHeader(ptcpnlistElem, req, sepEvents ? event : null);
                }
                reportEvent(ptcpnlistElem, req, event, printYob, printEventTime, pnc, pc);
            }
        } else {
            boolean printEvents = req.testOption(PRINT_EVENTS_OPTION);
            Element ptcpnlistElem = appendElem(reportElem, "ptcpnlist");
            addReportHeader(ptcpnlistElem, req);
            // Team names are listed once as a preamble before the participants, sorted by team
            // name. In country mode only top-level teams (no parent key) are kept, and their
            // events are looked up including child teams. Teams with no events are left out.
            if (req.testOption(GROUP_BY_TEAMS_OPTION) || req.testOption(GROUP_BY_COUNTRIES_OPTION)) {
                List<Team> teams = req.comp.getTeams();
                boolean childTeams = req.testOption(GROUP_BY_COUNTRIES_OPTION);
                Collections.sort(teams, new TeamNameCmp(req.comp));
                TeamCtrl tc = req.comp.getTeamCtrl();
                for (Team team: teams) {
                    if (req.testOption(GROUP_BY_COUNTRIES_OPTION) && team.getParentTeamPk() != null) {
                        continue;
                    }
                    if (tc.getEvents(team, childTeams).isEmpty()) {
                        continue;
                    }
                    appendText(ptcpnlistElem, "team", tc.getNameWithNationality(team));
                }
            }
            List<Participant> ptcpns = req.comp.getParticipants();
            Collections.sort(ptcpns, pnc);
            int count = 0;
            for (Participant ptcpn: ptcpns) {
                List<Event> events = pc.getEvents(ptcpn);
                // With a request date, events not on that date are removed from the participant's
                // list. Participants left with no events are skipped entirely, so pos counts only
                // listed participants.
                if (req.date != null) {
                    for (Iterator<Event> ei = events.iterator(); ei.hasNext();) {
                        if (!ei.next().isOnDate(req.date)) {
                            ei.remove();
                        }
                    }
                }
                if (events.isEmpty()) {
                    continue;
                }
                // Events are still fetched to decide inclusion even when they are not printed;
                // null tells reportPtcpn to omit the events element.
                if (!printEvents) {
                    events = null;
                }
                // The pre-increment gives the first listed participant pos 1; onlyTime is true
                // exactly when a date filter is active.
                reportPtcpn(ptcpnlistElem, req, ptcpn, printYob, events, printEventTime, req.date != null, pc, ++count);
            }
        }
        return reportElem.getOwnerDocument();
    }
}
