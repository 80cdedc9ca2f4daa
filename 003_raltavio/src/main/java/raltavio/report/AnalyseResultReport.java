/*
 * Writes a judge analysis: each requested event gets a "result-analyse" section with a header, one
 * "analyse" block per judge set from the event's analysis, and the event's judges. Each block
 * lists its judges once. It then lists every diver with overall result and rank, plus the rank and
 * result each judge alone produced. The per-diver judge entries follow the same judge order as the
 * block's judge list, so they line up as columns.
 */
package raltavio.report;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.JudgeAnalyse;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Team;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnalyseResultReport extends AbstractReport {
    /**
     * The report accepts a date and a set of events, but no diver selection.
     */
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
        return false;
    }

    /**
     * The section name makes the title key "print.result-analyse.title", and the event supplies
     * the date when the request has none.
     */
    private Element addAnalyseReport(Element parent, ReportRequest req, Event event) {
        Element anaElem = appendElem(parent, "result-analyse");
        Element headerElem = addReportHeader(anaElem, req, event);
        appendText(headerElem, "event-label",       req.getString("print.label.event"));
        appendText(headerElem, "judge-label",       req.getString("print.label.head.judge"));
        return anaElem;
    }

    private void reportEvent(Element parent, ReportRequest req, Event event) {
        EventCtrl ec = req.comp.getEventCtrl();
        DiverCtrl dc = req.comp.getDiverCtrl();
        JudgeCtrl jc = req.comp.getJudgeCtrl();
        TeamCtrl tc = req.comp.getTeamCtrl();
        Element eventElem = appendElem(parent, "event");
        appendText(eventElem, "event-name", ec.getEventName(event));
        JudgeAnalyse an = ec.analyse(event);
        boolean panelled = ec.isPanelled(event);
        for (JudgeAnalyse.JudgeSet js : an.getJudgeSets()) {
            Element anaElem = appendElem(eventElem, "analyse");
            // The title depends on the event. Panelled syncro events get panel and judge type,
            // panelled events get the panel, syncro events get the judge type, and other events
            // get no title.
            if (panelled && event.isSyncro()) {
                appendText(anaElem, "title", String.format(req.getString("print.analyse.syncro_panel_fmt"),
                        js.getPanel() == JudgeAssign.Panel.A ? req.getString("print.label.panel_a") :
                        req.getString("print.label.panel_b"), req.getString("print.analyse.jtype." + js.getJudgeType())));
            } else if (panelled) {
                appendText(anaElem, "title", js.getPanel() == JudgeAssign.Panel.A ? req.getString("print.label.panel_a") :
                        req.getString("print.label.panel_b"));
            } else if (event.isSyncro()) {
                appendText(anaElem, "title", req.getString("print.analyse.jtype." + js.getJudgeType()));
            }

            Element jsJudgesElem = appendElem(anaElem, "judges");
            for (JudgeAssign ja : js.getJudges()) {
                Element jElem = appendElem(jsJudgesElem, "judge");
                // Judge numbers are 1-based panel positions, stored here as an attribute but as a
                // child element in each diver's entries.
                jElem.setAttribute("number", Integer.toString(ja.pos + 1));
                Judge j = ec.getJudge(event, ja);
                if (j != null) {
                    appendText(jElem, "last-name", j.getLastName());
                    // A judge's sub-team is replaced by its parent team; the short form limits the
                    // team name to 6.
                    Team t = jc.getTeam(j);
                    if (t != null && t.getParentTeamPk() != null) {
                        t = tc.getTeam(t.getParentTeamPk());
                    }
                    if (t != null) {
                        appendText(jElem, "team", tc.getName(t, 0, true));
                        appendText(jElem, "short-team", tc.getName(t, 6, true));
                    }
                }
            }
            for (JudgeAnalyse.DiverData dd : js.getDivers()) {
                Element diverElem = appendElem(anaElem, "diver");
                appendText(diverElem, "diver-name",       dc.getName(dd.diver, req.nameFormat));
                appendText(diverElem, "diver-short-name", dc.getName(dd.diver, req.nameFormat.limitLength(30)));
                appendText(diverElem, "team-name",        dc.getTeamName(dd.diver));
                appendText(diverElem, "team-short-name",  dc.getTeamName(dd.diver, 6, true));
                appendText(diverElem, "result",           ResultNum.toString(dd.getResult(), req.decimalSeparator));
                appendText(diverElem, "rank",             Integer.toString(dd.getRank()));
                Element judgesElem = appendElem(diverElem, "judges");
                for (JudgeAssign ja : js.getJudges()) {
                    Element jElem = appendElem(judgesElem, "judge");
                    // The judge data is looked up with the same JudgeAssign objects as the block's
                    // judge list, which keeps the columns matched.
                    JudgeAnalyse.JudgeData jd = dd.getJudgeData(ja);
                    appendText(jElem, "number", Integer.toString(ja.pos + 1));
                    Element rElem = appendElem(jElem, "result-data");
                    appendText(rElem, "rank",   Integer.toString(jd.getRank()));
                    appendText(rElem, "result", req.formatResult(jd.getResult()));
                }
            }
        }
        appendJudges(eventElem, event, req);
    }

    /**
     * Every section hangs off the single root, so all events end up in one document.
     */
    @Override
    public Document report(ReportRequest req) {
        Element reportElem = initReportDocument();
        for (Event event : req.getEvents()) {
            reportEvent(addAnalyseReport(reportElem, req, event), req, event);
        }
        return reportElem.getOwnerDocument();
    }
}
