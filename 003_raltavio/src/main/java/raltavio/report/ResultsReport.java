/*
 * Builds the XML results report. report resolves the request's events, skips unfinished ones when
 * the request names no source, and hands each event to reportEvent under a shared or per-event
 * results element. reportEvent ranks divers in one of four ways: full phased results, results
 * limited to a subset of dives, linked series results, or plain event results. Every path ends in
 * reportDiver, which writes one diver element with rank, score, names, teams and status flags.
 */
package raltavio.report;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.DiverRank;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.cmp.DiverNameCmp;
import raltavio.raltavio.data.cmp.DiverResultStatusCmp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResultsReport extends AbstractReport {

    static public final String      SEPARATE_EVENTS_OPTION = "PRT_OPT_SEP_EVENTS";
    static public final String      FULL_RESULTS_OPTION = "PRT_RESULTS_OPT_FULL_RESULTS";
    static public final String      PRINT_YOB_OPTION = "PRT_RESULTS_OPT_PRINT_YOB";
    static public final String      PRINT_QUAL_OPTION = "PRINT_QUAL";
    static public final String      LIMITED_ONLY_OPTION = "RESULTS_LIMITED_ONLY";

    public boolean supportsDate() {
        return true;
    }

    public boolean supportsEvents() {
        return true;
    }

    public boolean supportsDivers() {
        return false;
    }

    private Element addResultsReport(Element report, ReportRequest req, Event event) {
        return initReport(report, "results", req, event)[0];
    }

    /**
     * Rank is written empty when it is 0, when results are simple, or when the diver has done no
     * dives yet; otherwise it becomes text such as "3.". Score and result class are omitted for
     * stopped divers. In limited mode the class is also omitted and the result is the recomputed
     * subset total.
     */
    private void reportDiver(Element resultsElem, int rank, int result, Diver diver,
            ReportRequest req, boolean simpleResults, DiverCtrl dc) {
        int doneDives = dc.getDoneDiveCount(diver);
        Element diverElem = appendElem(resultsElem, "diver");
        if (rank == 0 || simpleResults || doneDives == 0) {
            appendElem(diverElem, "rank");
        } else if (rank != 0) {
            appendText(diverElem, "rank", rank + ".");
        } else {
            appendText(diverElem, "rank", dc.getRank(diver));
        }
        if (!diver.isStopped()) {
            appendText(diverElem, "result", ResultNum.toString(result, req.decimalSeparator));
            if (!req.testOption(LIMITED_ONLY_OPTION)) {
                appendText(diverElem, "result-class", dc.getResultClass(diver));
            }
        }
        appendText(diverElem, "name", dc.getName(diver, req.nameFormat));
        appendText(diverElem, "team", dc.getTeamName(diver, 0, false));
        appendText(diverElem, "team2", dc.getTeam2Name(diver, 0, false));
        appendText(diverElem, "short-name", dc.getName(diver, req.nameFormat.limitLength(32)));
        appendText(diverElem, "short-team", dc.getTeamName(diver, 20, true));
        appendText(diverElem, "short-team2", dc.getTeam2Name(diver, 20, true));
        // An aborted diver is labelled did not finish after at least one done dive, otherwise did
        // not start.
        if (diver.isAborted()) {
            appendText(diverElem, "aborted", doneDives > 0 ? req.comp.getString("diver.did_not_finish")
                                                         : req.comp.getString("diver.did_not_start"));
        }
        if (diver.isDisqualified()) {
            appendText(diverElem, "disqualified", req.comp.getString("diver.disqualified"));
        }
        if (diver.isQualified() && req.testOption(PRINT_QUAL_OPTION)) {
            appendText(diverElem, "qualified", "Q");
        }
        if (diver.isOutsider()) {
            appendText(diverElem, "outsider", req.comp.getString("diver.outsider"));
        }
        if (req.testOption(PRINT_YOB_OPTION)) {
            appendPtcpnYOB(diverElem, "yob", dc.getParticipants(diver));
        }
    }

    private void reportEvent(Element parentElem, Event event, ReportRequest req) {
        EventCtrl ec = req.comp.getEventCtrl();
        DiverCtrl dc = req.comp.getDiverCtrl();
        // A non-null results link id from the series rules replaces the event name and, further
        // down, selects the linked results path.
        String linkId = event.getSeriesRules(req.comp).getResultsLinkId(event);
        Element eventElem = appendElem(parentElem, "event");
        // Output yob flag
        eventElem.setAttribute("yob", req.testOption(PRINT_YOB_OPTION) ? "1" : "0");
        if (linkId != null) {
            appendText(eventElem, "event-name", linkId);
        } else {
            appendText(eventElem, "event-name", ec.getEventName(event));
        }
        Element resultsElem = appendElem(eventElem, "results");
        // Full results apply only to phased final events. Divers of all phases are listed, and a
        // heading is emitted whenever the phase changes. Phases in a group share one heading,
        // printed only when the group number changes; ungrouped phases each get their own name.
        // prevPhase starts at the final's phase, so the final's own divers get no heading.
        if (req.testOption(FULL_RESULTS_OPTION) && event.isFinal() && event.isPhased()) {
            int prevPhase = event.getPhase();
            int prevPhaseGrp = 0;
            for (DiverRank diver: ec.getFullResults(event)) {
                Event diverEvent =  dc.getEvent(diver.diver);
                if (diverEvent.getPhase() != prevPhase) {
                    int phaseGrp =  ec.getPhaseGroup(diverEvent);
                    String phaseTitle;
                    if (phaseGrp != 0) {
                        if (prevPhaseGrp != phaseGrp) {
                            phaseTitle = ec.getPhaseGroupName(diverEvent, phaseGrp);
                            prevPhaseGrp = phaseGrp;
                        } else {
                            phaseTitle = null;
                        }
                    } else {
                        phaseTitle = ec.getPhaseName(diverEvent);
                    }
                    prevPhase = diverEvent.getPhase();
                    if (phaseTitle != null) {
                        appendText(resultsElem, "phase", phaseTitle);
                    }
                }
                reportDiver(resultsElem, diver.rank, diver.diver.getResult(), diver.diver, req, false, dc);
            }
        } else if (req.testOption(LIMITED_ONLY_OPTION)) {
            List<Diver> divers = ec.getDivers(event);
            List<Diver> results = new ArrayList<Diver>(divers.size());
            int limMask = event.getSeriesRules(req.comp).getSeriesLimitedMask(event);
            for (Diver diver: divers) {
                int result = 0;
                boolean aborted = false;
                for (Dive dive: dc.getDives(diver)) {
                    // Bit n+1 of the mask selects dive number n; e.g. mask 0b1100 keeps dives 1
                    // and 2. For an aborted diver, an undone selected dive marks the copy aborted
                    // instead of adding to its score.
                    if ((limMask & (1 << (dive.getNumber() + 1))) != 0) {
                        if (diver.isAborted() && !dive.isDone()) {
                            aborted = true;
                        } else {
                            result = ResultNum.add(result, dive.getResult());
                        }
                    }
                }
                // The clone, not the original diver, receives the partial result and the aborted
                // flag.
                Diver copyDiver = diver.clone();
                    copyDiver.setAborted(aborted);
                    copyDiver.setResult(result);
                    results.add(copyDiver);
            }
            Collections.sort(results, DiverResultStatusCmp.INSTANCE);
            int count = 1;
            int rank = 1;
            int prevResult = -1;
            // Competition ranking over the sorted copies: equal results share a rank and the next
            // different result takes its position, so scores 50, 50, 40 rank 1, 1, 3. Stopped
            // divers and outsiders get rank 0, which reportDiver prints empty, yet they still
            // advance count.
            for (Diver diver: results) {
                if (diver.getResult() != prevResult) {
                    rank = count;
                    prevResult = diver.getResult();
                }
                if (diver.isStopped() || diver.isOutsider()) {
                    diver.setRank(0);
                } else {
                    diver.setRank(rank);
                }
                ++count;
                reportDiver(resultsElem, diver.getRank(), diver.getResult(), diver, req, false, dc);
            }
        } else if (linkId != null) {
            List<DiverRank> results = ec.getLinkedResults(event).results;
            for (DiverRank diver: results) {
                reportDiver(resultsElem, diver.rank, diver.result, diver.diver, req, false, dc);
            }
        } else {
            // Simple-results events are re-sorted by diver name and printed without ranks.
            List<Diver> results = ec.getResults(event);
            boolean simpleResults = ec.hasSimpleResults(event);
            if (simpleResults) {
                Collections.sort(results, new DiverNameCmp(dc, req.nameFormat));
            }
            for (Diver diver: results) {
                reportDiver(resultsElem, diver.getRank(), diver.getResult(), diver, req, simpleResults, dc);
            }
        }
    }

    /**
     * Without separate events, one results element is created up front from the first event's
     * header and shared by all events; with it, each reported event gets its own element.
     */
    public Document report(ReportRequest req) {
        Element report = initReportDocument();
        boolean separateEvents = req.testOption(SEPARATE_EVENTS_OPTION);
        Element resultsElem = null;
        List<Event> events = req.getEvents();
        if (!separateEvents && !events.isEmpty()) {
            resultsElem = addResultsReport(report, req, events.get(0));
        }
        // With no explicit source, only events the controller reports as done are included;
        // explicitly chosen events are printed regardless.
        boolean checkDone = !req.hasSource();
        for (Event event: events) {
            if (checkDone && !req.comp.getEventCtrl().isDone(event)) {
                continue;
            }
            if (separateEvents) {
                resultsElem = addResultsReport(report, req, event);
            }
            reportEvent(resultsElem, event, req);
        }
        return report.getOwnerDocument();
    }
}
