/*
 * Writes detailed results per event. Divers appear in result order with their dives, awards,
 * totals, rank after each round, a difficulty sum and each judge's average award. reportEvent
 * first ranks all of the event's divers after every round. It then hands each reported diver's
 * rank array to reportDiver. report works on explicitly requested divers per event or on whole
 * events, skipping unstarted events when the request has no source.
 */
package raltavio.report;

import raltavio.raltavio.Award;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventType;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.data.cmp.DiverResultCmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DetailedResultsReport extends AbstractReport {
    /**
     * When this option is set, the difficulty sum counts every dive, including those flagged in
     * the event's limited-series mask.
     */
    public static final String SUM_ALL_DD_OPTION = "PRT_OPT_SUM_ALL_DD";

    @Override
    public boolean supportsDate() {
        return true;
    }

    @Override
    public boolean supportsEvents() {
        return true;
    }

    @Override
    public boolean supportsDivers() {
        return true;
    }

    private Element addDetResReport(Element parentElem, ReportRequest req, Event event) {
        Element dlElem = appendElem(parentElem, "detailed-results");
        Element headerElem = addReportHeader(dlElem, req, event);
        appendText(headerElem, "event-label",  req.getString("print.label.event"));
        return dlElem;
    }

    private void reportDiver(Element parentElem, ReportRequest req, Event event, Diver diver, int limMask,
                             boolean sumAllDD, DiverCtrl dc, DiveCtrl dic, int [] roundRanks) {
        Element diverElem = appendElem(parentElem, "diver");
        appendText(diverElem, "rank",        Integer.toString(diver.getRank()));
        appendText(diverElem, "name",        dc.getName(diver, req.nameFormat));
        appendText(diverElem, "team",        dc.getTeamName(diver));
        appendText(diverElem, "short-name",  dc.getName(diver, req.nameFormat.limitLength(32)));
        appendText(diverElem, "short-team",  dc.getTeamName(diver, 20, true));
        appendText(diverElem, "team2",       dc.getTeam2Name(diver, 0, false));
        appendText(diverElem, "short-team2", dc.getTeam2Name(diver, 20, true));
        appendPtcpnYOB(diverElem, "yob", dc.getParticipants(diver));
        if (diver.getStartPoints() != 0) {
            appendText(diverElem, "start-points", ResultNum.toString(diver.getStartPoints(), req.decimalSeparator));
        }
        Element divesElem = appendElem(diverElem, "dives");
        event.getEventType();
        int [] judgeAvg = new int[EventType.getMaxJudgesAll()];
        Arrays.fill(judgeAvg, -1);
        int avgCount = 0;
        int ddSum = 0;
        for (Dive dive : dc.getDives(diver)) {
            // Dives with an empty status are left out entirely, including from the difficulty sum
            // and the averages.
            if (dic.getDiveStatus(dive, event).isEmpty()) continue;
            Element diveElem;
            if (event.isSyncro()) {
                diveElem = appendElem(divesElem, "sdive");
                SyncroDive sdive = dic.getSyncroDive(dive);
                appendText(diveElem,   "dive1",         dic.getDiveString(event, dive));
                appendText(diveElem,   "dive2",         dic.getSyncroDiveString(event, dive));
                appendText(diveElem,   "height1",       dive.getHeightString(req.decimalSeparator));
                appendText(diveElem,   "height2",       dive.getHeightString(req.decimalSeparator));
                // Penalties are printed with a leading minus and only when non-zero; a maximum
                // award is printed only when it differs from 20.
                if (dive.getAwPenalty() != 0) {
                    appendText(diveElem, "penalty1",          '-' + Award.toShortString(dive.getAwPenalty()));
                }
                if (sdive.getAwPenalty2() != 0) {
                    appendText(diveElem, "penalty2",          '-' + Award.toShortString(sdive.getAwPenalty2()));
                }
                if (sdive.getAwPenaltyS() != 0) {
                    appendText(diveElem, "syncro-penalty",    '-' + Award.toShortString(sdive.getAwPenaltyS()));
                }
                if (dive.getAwMaxAward() != 20) {
                    appendText(diveElem, "max-award1",        Award.toShortString(dive.getAwMaxAward()));
                }
                if (sdive.getAwMaxAward2() != 20) {
                    appendText(diveElem, "max-award2",        Award.toShortString(sdive.getAwMaxAward2()));
                }
                if (sdive.getAwMaxAwardS() != 20) {
                    appendText(diveElem, "syncro-max-award",  Award.toShortString(sdive.getAwMaxAwardS()));
                }
            } else {
                diveElem = appendElem(divesElem, "dive");
                appendText(diveElem,   "dive",     dic.getDiveString(event, dive));
                appendText(diveElem,   "height",   dive.getHeightString(req.decimalSeparator));
                if (dive.getAwPenalty() != 0) {
                    appendText(diveElem, "penalty",          '-' + Award.toShortString(dive.getAwPenalty()));
                }
                if (dive.getAwMaxAward() != 20) {
                    appendText(diveElem, "max-award",        Award.toShortString(dive.getAwMaxAward()));
                }
            }
            appendText(diveElem,     "dd",        dive.getDDString(req.decimalSeparator));
            appendText(diveElem,     "pos",       Integer.toString(dive.getNumber() + 1));
            // Bit number+1 of limMask excludes a dive's difficulty unless sumAllDD is set; dive 0
            // tests bit 1. Difficulty is packed with units in the low four bits and tenths in the
            // next four, and is summed in tenths: units 2 and tenths 8 add 28.
            if (dive.hasDd() && (sumAllDD || (limMask & (1 << (dive.getNumber() + 1))) == 0)) {
                ddSum += (dive.getDd() & 15) * 10 + ((dive.getDd() >> 4) & 15);
            }
            int a = 0;
            // Only awards from 0 to 20 on completed dives are averaged. judgeAvg stays -1 until a
            // judge's first counted award, which separates "none" from a sum of 0.
            for (int award : dic.getAwards(event, dive)) {
                appendText(diveElem, "award", Award.toString(award, req.decimalSeparator));
                if (dive.isDone() && award >= 0 && award <= 20) {
                    if (judgeAvg[a] == -1) {
                        judgeAvg[a] = award;
                    } else {
                        judgeAvg[a] += award;
                    }
                }
                a++;
            }
            // avgCount counts every completed dive and divides every judge's sum, even for a judge
            // whose award there was out of range. Since sums are only set on completed dives, the
            // divisor is at least 1 whenever it is used.
            if (dive.isDone()) {
                avgCount++;
                appendText(diveElem, "sum", ResultNum.toString(dive.getSum2(), req.decimalSeparator));
                appendText(diveElem, "result", ResultNum.toString(dive.getResult(), req.decimalSeparator));
                appendText(diveElem, "phase-result", ResultNum.toString(ResultNum.substract(dive.getTotal(),
                        diver.getStartPoints()), req.decimalSeparator));
                appendText(diveElem, "total", ResultNum.toString(dive.getTotal(), req.decimalSeparator));
            }
            appendText(diveElem, "rank", Integer.toString(roundRanks[dive.getNumber()]));
        }
        Element avgElem = appendElem(diverElem, "averages");
        // Tenths are split into units and one decimal, so 58 prints as "5", the separator, then
        // "8". A zero sum leaves an empty element.
        if (ddSum != 0) {
            appendText(avgElem, "ddsum", Integer.toString(ddSum / 10) + req.decimalSeparator + (ddSum % 10));
        } else {
            appendElem(avgElem, "ddsum");
        }
        for (int a : judgeAvg) {
            if (a != -1) {
                // Each award unit counts as half a point, converted to hundredths before dividing.
                // A hundredths digit of 5 or more then rounds up to the next tenth. A sum of 43
                // over 3 dives gives 2150 / 3 = 716, which rounds to 720 and prints "7", the
                // separator, then "2". An empty avg element keeps judge columns aligned.
                int avg = (((a >> 1) * 100 + (a & 1) * 50)) / avgCount;
                if (avg % 10 >= 5) {
                    avg+= 10 - avg % 10;
                }
                appendText(avgElem, "avg", Integer.toString(avg / 100) + req.decimalSeparator + (avg % 100) / 10);
            } else {
                appendElem(avgElem, "avg");
            }
        }
    }

    /**
     * compareTo swaps its operands, so sorting puts the highest total first.
     */
    private static final class DiverTot implements Comparable<DiverTot> {
        final Diver diver;
        int         total;

        DiverTot(Diver diver) {
            this.diver = diver;
        }

        @Override
        public int compareTo(DiverTot other) {
            return ResultNum.compare(other.total, this.total);
        }
    }

    private void reportEvent(Element parentElem, ReportRequest req, Event event, List<Diver> divers, boolean sumAllDD) {
        EventCtrl ec = req.comp.getEventCtrl();
        DiverCtrl dc = req.comp.getDiverCtrl();
        DiveCtrl dic = req.comp.getDiveCtrl();
        // Round ranks are computed over all of the event's divers, so they stay relative to the
        // whole field. Each reported diver must be among them to find its rank array.
        int limMask = event.getSeriesRules(req.comp).getSeriesLimitedMask(event);
        List<DiverTot> totals = new ArrayList<>();
        Map<Integer, int []> roundRanks = new HashMap<>();
        //init round ranks
        for (Diver diver : ec.getDivers(event)) {
            totals.add(new DiverTot(diver));
            roundRanks.put(diver.getPk(), new int[event.getEventType().getMaxDives()]);
        }
        for (int i = 0; i < event.getEventType().getMaxDives(); i++) {
            for (DiverTot diver : totals) {
                diver.total = dic.getDive(diver.diver, i).getTotal();
            }
            Collections.sort(totals); //reverse order
            int pos = 1;
            int rank = 0;
            int prev = -1;
            // Equal totals share a rank, and the next distinct total takes its position: totals
            // 80, 80, 70 give ranks 1, 1, 3.
            for (DiverTot diver : totals) {
                if (diver.total != prev) {
                    rank = pos;
                    prev = diver.total;
                }
                roundRanks.get(diver.diver.getPk())[i] = rank;
                pos++;
            }
        }

        // Without an explicit list, the event's results give the order.
        if (divers == null) {
            divers = ec.getResults(event);
        }
        Element eventElem = appendElem(parentElem, "event");
        appendText(eventElem, "syncro",             event.isSyncro() ? "true" : "false");
        appendText(eventElem, "event-name",         ec.getEventName(event));
        Element diversElem = appendElem(eventElem, "divers");
        for (Diver diver : divers) {
            reportDiver(diversElem, req, event, diver, limMask, sumAllDD, dc, dic, roundRanks.get(diver.getPk()));
        }
        appendJudges(eventElem, event, req);
    }

    @Override
    public Document report(ReportRequest req) {
        Element reportElem = initReportDocument();
        boolean sumAllDD = req.testOption(SUM_ALL_DD_OPTION);
        //report
        if (req.divers != null) {
            for (ReportRequest.EventDivers event : req.getEventDivers()) {
                // Requested divers are sorted by result before reporting.
                Collections.sort(event.divers, DiverResultCmp.INSTANCE);
                reportEvent(addDetResReport(reportElem, req, event.event), req, event.event, event.divers, sumAllDD);
            }
        } else {
            boolean checkStarted = !req.hasSource();
            for (Event event : req.getEvents()) {
                if (checkStarted && !req.comp.getEventCtrl().isStarted(event)) {
                    continue;
                }
                reportEvent(addDetResReport(reportElem, req, event), req, event, null, sumAllDD);
            }
        }
        return reportElem.getOwnerDocument();
    }
}
