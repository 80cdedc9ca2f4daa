/*
 * Builds the XML programme of dives: for each selected event, its divers with their announced
 * dives, either as one full listing per diver or split into competition rounds. report picks one
 * of three layouts: an explicit diver selection, grouping by rounds (per event or across an event
 * group), or the plain start list. Every layout goes through reportEvent, which calls reportDiver
 * for each diver, which calls reportDive for each dive. A round value of 0 means all dives of the
 * diver, while a positive round is 1-based and selects a single dive. Judges are appended once per
 * event listing or once per rounds block, never both, and the diver-selection layout lists none.
 */
package raltavio.report;

import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiveStatus;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.cmp.DiverPosCmp;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Programme report: lists of dives and divers
 */
public class DiveListReport extends AbstractReport
{
    /** printing option: print one report per event */
    public static final String SEPARATE_EVENTS_OPTION = "PRT_OPT_SEP_EVENTS";
    /** printing option: group divers by competition rounds */
    public static final String GROUP_BY_ROUNDS_OPTION = "PRT_OPT_GROUP_BY_ROUNDS";
    /** printing option: short format */
    public static final String SHORT_FORMAT_OPTION = "PRT_OPT_SHORT_FORMAT";
    
    /**
     * Date, event and diver selection are all accepted; report has its own first branch for a
     * non-null req.divers.
     */
    public boolean supportsDate()
    {
        return true;
    }

    public boolean supportsEvents()
    {
        return true;
    }

    public boolean supportsDivers()
    {
        return true;
    }

    /**
     * Starts a divelist element and builds its header through addReportHeader, passing the event
     * through. The event may be null when several events share one listing. Returns the divelist
     * element rather than the header, so callers append events or rounds beneath it.
     */
    private Element addDiveListReport(Element reportElem, ReportRequest req,
                                      Event event)
    {
        Element divelistElem = appendElem(reportElem, "divelist");
        Element headerElem = addReportHeader(divelistElem, req, event);
        // In this class the short-format option is only recorded as an attribute; the content
        // emitted below is the same either way.
        if (req.testOption(SHORT_FORMAT_OPTION))
            divelistElem.setAttribute("short", "true");

        // Column labels are looked up by key through req.getString.
        appendText(headerElem, "event-label",
                req.getString("print.label.event"));
        appendText(headerElem, "diver-label",
                req.getString("print.label.diver"));
        appendText(headerElem, "team-label", req.getString("print.label.team"));
        appendText(headerElem, "year-of-birth-label",
                req.getString("print.label.yob"));
        appendText(headerElem, "start-points-label",
                req.getString("print.label.start_points"));

        return divelistElem;
    }

    /**
     * Appends one dive entry, or nothing when the dive control reports the status as EMPTY, so an
     * unfilled dive leaves no row. Synchronised events use an sdive element carrying both
     * partners' code, height and text, with the second partner's data taken from getSyncroDive and
     * the getSyncro* strings. Other events use a single dive element.
     */
    private void reportDive(Element divesElem, ReportRequest req,
                            Event event, Diver diver, Dive dive, DiveCtrl dic)
    {
        DiveStatus diveStatus = dic.getDiveStatus(dive, event);
        if (diveStatus == DiveStatus.EMPTY)
            return;

        Element diveElem = appendElem(divesElem,
                                      event.isSyncro() ? "sdive" : "dive");

        // pos here is the dive's own number, not the diver's position.
        appendText(diveElem, "pos", Integer.toString(dive.getNumber()));

        if (event.isSyncro()) {
            appendText(diveElem, "dive1", dic.getDiveString(event, dive));
            appendText(diveElem, "dive2", dic.getSyncroDiveString(event, dive));
            appendText(diveElem, "height1",
                    dive.getHeightString(req.decimalSeparator));
            appendText(diveElem, "height2",
                    dic.getSyncroDive(dive)
                            .getHeightString(req.decimalSeparator));
            appendText(diveElem, "text1", dic.getDiveLongString(event, dive));
            appendText(diveElem, "text2",
                       dic.getSyncroDiveLongString(event, dive));
        } else {
            appendText(diveElem, "dive", dic.getDiveString(event, dive));
            appendText(diveElem, "height",
                    dive.getHeightString(req.decimalSeparator));
            appendText(diveElem, "text", dic.getDiveLongString(event, dive));
        }

        // dd is written after the branch, so both layouts carry it.
        appendText(diveElem, "dd", dive.getDDString(req.decimalSeparator));
    }

    /**
     * Writes one diver entry for the given round: round 0 lists every dive from getDives, a
     * positive round lists only that round's dive. The dives container is always created, even
     * when all dives are EMPTY and it stays empty.
     */
    private void reportDiver(Element diversElem, ReportRequest req,
                             Diver diver, Event event, int round)
    {
        DiverCtrl dc = req.comp.getDiverCtrl();
        DiveCtrl dic = req.comp.getDiveCtrl();
        Dive dive;

        Element diverElem = appendElem(diversElem, "diver");
        
        // round is 1-based while getDive takes a 0-based index, so round 3 reads dive index 2.
        if (round != 0)
            dive = dic.getDive(diver, round - 1);
        else
            dive = null;

        appendText(diverElem, "pos", Integer.toString(diver.getPosition()));

        // With a specific dive, the name and team lookups also receive the dive and event. team2,
        // short-team2 and yob are emitted only in the all-dives branch.
        if (dive != null) {
            appendText(diverElem, "name", 
                       dc.getName(diver, dive, event, req.nameFormat));
            appendText(diverElem, "team",
                       dc.getTeamName(diver, dive, event, 0, false));
            // Both branches use the same limits: the name format capped at 32, and short-team
            // requested with 20 and the flag set.
            appendText(diverElem, "short-name", 
                       dc.getName(diver, dive, event,
                                  req.nameFormat.limitLength(32)));
            appendText(diverElem, "short-team",
                       dc.getTeamName(diver, dive, event, 20, true));
        } else {
            appendText(diverElem, "name", dc.getName(diver, req.nameFormat));
            appendText(diverElem, "team", dc.getTeamName(diver, 0, false));
            appendText(diverElem, "team2", dc.getTeam2Name(diver, 0, false));
            appendText(diverElem, "short-name",
                       dc.getName(diver, req.nameFormat.limitLength(32)));
            appendText(diverElem, "short-team", dc.getTeamName(diver, 20, true));
            appendText(diverElem, "short-team2",
                       dc.getTeam2Name(diver, 20, true));
            appendPtcpnYOB(diverElem, "yob", dc.getParticipants(diver));
        }

        // Start points appear only for round 0 or 1. A round-by-round listing therefore shows them
        // on the first round only, and with two dives per round the second call (round 2) omits
        // them.
        if (round < 2) {
            int startPoints = diver.getStartPoints();

            // Values 0 and -1 are skipped; any other value is formatted by ResultNum with the
            // request's decimal separator.
            if (startPoints != 0 && startPoints != -1)
                appendText(diverElem, "start-points",
                           ResultNum.toString(startPoints,
                                              req.decimalSeparator));
        }

        Element divesElem = appendElem(diverElem, "dives");
        if (dive != null)
            reportDive(divesElem, req, event, diver, dive, dic);
        else
            for (Dive d: dc.getDives(diver))
                reportDive(divesElem, req, event, diver, d, dic);
    }

    /**
     * Appends one event block with its divers for the given round. A null divers list means the
     * event's full start list from getStartList. When divesPerRound is 2, each diver gets two
     * consecutive entries, for round and round + 1, so one block covers a two-dive round.
     */
    private void reportEvent(Element divelistElem, ReportRequest req,
                             Event event, List<Diver> divers, int round,
                             int divesPerRound)
    {
        EventCtrl ec = req.comp.getEventCtrl();

        Element eventElem = appendElem(divelistElem, "event");

        if (event.isSyncro())
            appendText(eventElem, "syncro", "true");
        appendText(eventElem, "event-name", ec.getEventName(event));
        
        Element diversElem = appendElem(eventElem, "divers");

        if (divers == null)
            divers = ec.getStartList(event);

        for (Diver diver: divers) {
            reportDiver(diversElem, req, diver, event, round);
            if (divesPerRound == 2)
                reportDiver(diversElem, req, diver, event, round + 1);
        }

        // Judges are attached here only for the plain all-dives listing. The rounds layouts call
        // with round >= 1 and append judges at the rounds level, and a diver selection gets none.
        if (round == 0 && req.divers == null)
            appendJudges(eventElem, event, req);
    }

    /**
     * Splits one event into round blocks, stepping by divesPerRound. Example: 6 rounds with 2
     * dives per round visits rounds 1, 3 and 5, labelled (round - 1) / 2 + 1 = 1, 2, 3, and each
     * reportEvent call covers round and round + 1. Judges follow once, after all blocks.
     */
    private void reportRounds(Element divelistElem, ReportRequest req,
                              Event event)
    {
        Element roundsElem = appendElem(divelistElem, "rounds");
        
        int nrounds = event.getRoundCount(req.comp.getEventCtrl());
        int divesPerRound = req.comp.getEventCtrl().getDivesPerRound(event);

        for (int round = 1; round <= nrounds; round += divesPerRound) {
            Element roundElem = appendElem(roundsElem, "round");
            appendText(roundElem, "round",
                       Integer.toString((round - 1) / divesPerRound + 1));
            reportEvent(roundElem, req, event, null, round, divesPerRound);
        }
        appendJudges(roundsElem, event, req);
    }

    /**
     * Interleaves the events in req.events round by round, so round 1 of every event comes before
     * round 2 of any. An event contributes to a round only when the round is within its count and
     * starts a dive block, so an event with 2 dives per round appears at rounds 1, 3 and 5. Unlike
     * the per-event variant, the label is the raw round number.
     */
    private void reportRounds(Element divelistElem, ReportRequest req,
                              EventGroup group)
    {
        EventCtrl ec = req.comp.getEventCtrl();
        Element roundsElem = appendElem(divelistElem, "rounds");
        appendText(roundsElem, "title", group.getName());

        boolean workDone = true;
        // The loop ends after the first pass in which no event still has round <= nrounds; that
        // pass writes nothing.
        for (int round = 1; workDone; ++round) {
            // The round element is created lazily, so a round in which every event is in the
            // middle of a block produces no empty element.
            Element roundElem = null;
            boolean roundsLeft = false;
            for (Event event: req.events) {
                int nrounds = event.getRoundCount(ec);
                int divesPerRound = ec.getDivesPerRound(event);
                if (round <= nrounds)
                    roundsLeft = true;

                if ((round - 1) % divesPerRound == 0 && round <= nrounds) {
                    if (roundElem == null) {
                        roundElem = appendElem(roundsElem, "round");
                        appendText(roundElem, "round", Integer.toString(round));
                    }
                    reportEvent(roundElem, req, event, null, round,
                                divesPerRound);
                }
            }
            workDone = roundsLeft;
        }
        // Judges come from the first event only; report calls this variant only when req.events is
        // non-empty.
        appendJudges(roundsElem, req.events.get(0), req);
    }

    /**
     * A diver selection takes precedence over the rounds option, which takes precedence over the
     * plain listing. If the event list is empty, the separate and shared branches create no
     * divelist.
     */
    public Document report(ReportRequest req)
    {
        Element reportElem = initReportDocument();

        if (req.divers != null) {
            Collection<ReportRequest.EventDivers> events = req.getEventDivers();
            Element divelistElem;

            // With exactly one event among the selected divers the header names it; otherwise it
            // gets a null event.
            if (events.size() == 1) {
                divelistElem = addDiveListReport(reportElem, req,
                                                 events.iterator().next().event);
            } else
                divelistElem = addDiveListReport(reportElem, req, null);

            for (ReportRequest.EventDivers event: events) {
                // Each selection's divers are sorted in place by DiverPosCmp before listing.
                Collections.sort(event.divers, DiverPosCmp.INSTANCE);
                reportEvent(divelistElem, req, event.event, event.divers, 0, 1);
            }
        } else if (req.testOption(GROUP_BY_ROUNDS_OPTION)) {
            if (req.group != null) {
                // A group with no events produces no divelist; otherwise the header uses the first
                // event.
                if (req.events != null && !req.events.isEmpty())
                    reportRounds(addDiveListReport(reportElem, req,
                                                   req.events.get(0)),
                                 req, req.group);
            } else {
                // With separate events, each event gets its own divelist and header. Otherwise one
                // divelist with a null-event header is created on the first event and reused for
                // the rest.
                boolean sepEvents = req.testOption(SEPARATE_EVENTS_OPTION);
                Element divelistElem = null;
                for (Event event: req.getEvents()) {
                    if (sepEvents)
                        divelistElem = addDiveListReport(reportElem, req, event);
                    else if (divelistElem == null)
                        divelistElem = addDiveListReport(reportElem, req, null);
                    reportRounds(divelistElem, req, event);
                }
            }
        } else {
            boolean sepEvents = req.testOption(SEPARATE_EVENTS_OPTION);
            Element divelistElem = null;
            for (Event event: req.getEvents()) {
                if (sepEvents)
                    divelistElem = addDiveListReport(reportElem, req, event);
                else if (divelistElem == null)
                    divelistElem = addDiveListReport(reportElem, req, null);
                reportEvent(divelistElem, req, event, null, 0, 1);
            }
        }

        return reportElem.getOwnerDocument();
    }
}
