/*
 * Builds judges' evaluation sheets in XML: one judgeeval section per selected event, each listing
 * every round and, within it, every diver on the start list with that round's dive and the first
 * jcount award values. report creates the section and header, and reportEvent walks the rounds and
 * then the divers. reportDiver picks the dive for the round, and reportDive writes its details and
 * awards. One award buffer is allocated per event and handed down to every dive call of that
 * event.
 */
package raltavio.report;

import raltavio.raltavio.Award;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiveStatus;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventType;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Programme report: judges' evaluation sheets
 */
public class JudgeEvalReport extends AbstractReport
{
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
        return false;
    }
    
    /**
     * Creates the judgeeval element and its header with column labels looked up by key. Returns
     * the judgeeval element so the event content goes beneath it.
     */
    private Element addJudgeEvalReport(Element reportElem, ReportRequest req,
                                       Event event)
    {
        Element divelistElem = appendElem(reportElem, "judgeeval");
        Element headerElem = addReportHeader(divelistElem, req, event);

        appendText(headerElem, "event-label",
                req.getString("print.label.event"));
        appendText(headerElem, "diver-label",
                req.getString("print.label.diver"));
        appendText(headerElem, "team-label", req.getString("print.label.team"));
        appendText(headerElem, "round-label",
                req.getString("print.label.round"));
        appendText(headerElem, "obs-label",
                req.getString("print.label.judge_obs"));
        appendText(headerElem,"judge-label",
                req.getString("print.label.judge_num"));

        return divelistElem;
    }

    /**
     * Writes straight into the diver element, with no dives container, unless the dive status is
     * EMPTY.
     */
    private void reportDive(Element diveElem, ReportRequest req,
                            Event event, Diver diver, Dive dive, DiveCtrl dic,
                            int jcount, int awardArray[])
    {
        DiveStatus diveStatus = dic.getDiveStatus(dive, event);
        if (diveStatus == DiveStatus.EMPTY)
            return;

        appendText(diveElem, "pos", Integer.toString(dive.getNumber()));

        String diveText, heightText;

        if (event.isSyncro()) {
            diveText = dic.getDiveString(event, dive);
            String dive2Text = dic.getSyncroDiveString(event, dive);
            // Separate dive1 and dive2 fields appear only when the partners' strings differ. In
            // that case the combined field joins them with a slash, so X and Y give dive "X/Y";
            // equal strings yield just one value.
            if (!diveText.equals(dive2Text)) {
                appendText(diveElem, "dive1", diveText);
                appendText(diveElem, "dive2", dive2Text);
                diveText += "/" + dive2Text;
            }
            heightText = dive.getHeightString(req.decimalSeparator);
            String h2Text = dic.getSyncroDive(dive)
                                    .getHeightString(req.decimalSeparator);
            // Heights follow the same rule, with "m" appended to each part and to the combined
            // height.
            if (!heightText.equals(h2Text)) {
                appendText(diveElem, "height1", heightText + "m");
                appendText(diveElem, "height2", h2Text + "m");
                heightText += "/" + h2Text;
            }
        } else {
            diveText = dic.getDiveString(event, dive);
            heightText = dive.getHeightString(req.decimalSeparator);
        }

        appendText(diveElem, "dive", diveText);
        appendText(diveElem, "height", heightText + "m");
        appendText(diveElem, "dd", dive.getDDString(req.decimalSeparator));

        // getAwards receives the shared buffer and its return value is used. Only the first jcount
        // entries are written, one award element each, formatted by Award.toString.
        awardArray = dive.getAwards(awardArray);
        for (int i = 0; i < jcount; i++)
            appendText(diveElem, "award",
                    Award.toString(awardArray[i], req.decimalSeparator));
    }

    private void reportDiver(Element diversElem, ReportRequest req,
                             Diver diver, Event event, int round, int jcount,
                             int awardArray[])
    {
        DiverCtrl dc = req.comp.getDiverCtrl();
        DiveCtrl dic = req.comp.getDiveCtrl();
        
        // A diver who is stopped with no done dives is skipped. A stopped diver with at least one
        // done dive is still listed in every round.
        if (diver.isStopped() && dc.getDoneDiveCount(diver) == 0)
            return;

        Element diverElem = appendElem(diversElem, "diver");
        // round is 1-based; getDive takes a 0-based index.
        Dive dive = dic.getDive(diver, round - 1);

        appendText(diverElem, "pos", Integer.toString(diver.getPosition()));            
        appendText(diverElem, "name", dc.getName(diver, dive, event, req.nameFormat));
        appendText(diverElem, "team", dc.getTeamName(diver, dive, event, 0, false));
        // Short fields use the limit 29 for the name and 20 and 3 for the two team variants.
        appendText(diverElem, "short-name", dc.getName(diver, dive, event, req.nameFormat.limitLength(29)));
        appendText(diverElem, "short-team", dc.getTeamName(diver, dive, event, 20, true));
        appendText(diverElem, "shorter-team", dc.getTeamName(diver, dive, event, 3, true));

        reportDive(diverElem, req, event, diver, dive, dic, jcount, awardArray);
    }

    /**
     * Lists rounds 1 to nrounds with the whole start list in each, so each diver appears once per
     * round. jcount from getJudgeCountA is both written as judge-count and used to cut each dive's
     * award list.
     */
    private void reportEvent(Element parentElem, ReportRequest req,
                             Event event)
    {
        EventCtrl ec = req.comp.getEventCtrl();

        Element eventElem = appendElem(parentElem, "event");

        if (event.isSyncro())
            appendText(eventElem, "syncro", "true");
        appendText(eventElem, "event-name", ec.getEventName(event));
        int jcount = ec.getJudgeCountA(event);
        appendText(eventElem, "judge-count", Integer.toString(jcount));
        
        Element roundsElem = appendElem(eventElem, "rounds");

        int nrounds = event.getRoundCount(req.comp.getEventCtrl());
        List<Diver> startList = ec.getStartList(event);
        // The buffer is sized by EventType.getMaxDivesAll().
        int awardArray[] = new int[EventType.getMaxDivesAll()];

        for (int round = 1; round <= nrounds; round++) {
            Element roundElem = appendElem(roundsElem, "round");
            appendText(roundElem, "round", Integer.toString(round));
            for (Diver diver: startList)
                reportDiver(roundElem, req, diver, event, round, jcount,
                            awardArray);
        }
        appendJudges(eventElem, event, req);
    }

    public Document report(ReportRequest req)
    {
        Element reportElem = initReportDocument();

        // Each event gets its own judgeeval section and header, so events never share a sheet.
        for (Event event: req.getEvents()) {
            Element eventReportElem = addJudgeEvalReport(reportElem, req,
                                                         event);
            JudgeEvalReport.this.reportEvent(eventReportElem, req, event);
        }

        return reportElem.getOwnerDocument();
    }   
}
