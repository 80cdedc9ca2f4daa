/*
 * Builds the judge list in XML in one of two layouts. Grouped by event, each event lists its
 * judges through appendJudges. Per judge, judges sorted by name are listed with their assignments:
 * report fetches each judge's assignments, drops those off the requested date and skips judges
 * left with none. It hands the rest to reportJudge, which writes name, team and optionally each
 * assignment. Event times are shown only when the option is set and the competition has no legacy
 * date.
 */
package raltavio.report;

import raltavio.raltavio.AssignedJudge;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.data.cmp.AssignedJudgeDateCmp;
import raltavio.raltavio.data.cmp.JudgeNameCmp;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Programme report: list judges, judge assignments
 */
public class JudgeListReport extends AbstractReport
{
    /** printing option: print judge assignments */
    public static final String PRINT_EVENTS_OPTION =
                                            "PRT_OPT_PRINT_EVENTS";
    /** printing option: print judge assignment times */
    public static final String PRINT_EVENT_TIME_OPTION =
                                            "PRT_OPT_PRINT_EVENT_TIME";
    /** printing option: group judge assignments by events */
    public static final String GROUP_BY_EVENTS_OPTION =
                                            "PRT_OPT_GROUP_BY_EVENTS";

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
     * Writes one judge element and returns it so report can number it.
     */
    private Element reportJudge(Element judgelistElem, ReportRequest req,
                                Judge judge, List<AssignedJudge> assigns,
                                boolean printEvents, boolean printTime,
                                boolean onlyTime)
    {
        Element judgeElem = appendElem(judgelistElem, "judge");
        appendText(judgeElem, "name", judge.getName(req.nameFormat));
        Team team = req.comp.getJudgeCtrl().getTeam(judge);
        if (team != null) {
            // A team with a parent is replaced by that parent, one level up, so the judge is shown
            // under the parent team's name.
            if (team.getParentTeamPk() != null)
                team = req.comp.getTeamCtrl().getTeam(team.getParentTeamPk());
            appendText(judgeElem, "team",
                    req.comp.getTeamCtrl().getName(team, 0, true));
        }
        if (printEvents && assigns != null) {
            EventCtrl ec = req.comp.getEventCtrl();
            // Assignments are sorted in place by AssignedJudgeDateCmp before output.
            Collections.sort(assigns, AssignedJudgeDateCmp.INSTANCE);
            Element assignsElem = appendElem(judgeElem, "assigns");
            for (AssignedJudge assign: assigns) {
                Element assignElem = appendElem(assignsElem, "assign");
                appendText(assignElem, "event",
                        ec.getEventName(assign.event));
                if (printTime) {
                    Date date = assign.event.getStartTime();
                    if (date != null) {
                        // onlyTime is true when a date filter is set, since the day is then fixed;
                        // without one, the full date and time are written.
                        if (onlyTime)
                            appendText(assignElem, "date", req.formatTime(date));
                        else
                            appendText(assignElem, "date",
                                    req.formatDateTime(date));
                    }
                }
                // The assignment text is rendered in the competition's locale.
                appendText(assignElem, "assign",
                        assign.assignment.toString(req.comp.getLocale()));
            }
        }
        return judgeElem;
    }

    public Document report(ReportRequest req)
    {
        Element reportElem = initReportDocument();
        Element judgelistElem = appendElem(reportElem, "judgelist");
        boolean printTime = req.testOption(PRINT_EVENT_TIME_OPTION);
        boolean printEvents = req.testOption(PRINT_EVENTS_OPTION);

        // A legacy date on the competition turns event times off regardless of the option.
        if (req.comp.getCompetition().getLegacyDate() != null)
            printTime = false;

        addReportHeader(judgelistElem, req);
        if (req.testOption(GROUP_BY_EVENTS_OPTION)) {
            // The schedule sort option is set on the request before req.getEvents() is called
            // below.
            if (printTime)
                req.setOption("PRT_OPT_SORT_BY_SCHEDULE");
            for (Event event: req.getEvents()) {
                Element eventElem = appendElem(judgelistElem, "event");
                appendText(eventElem, "name", event.getName(req.comp.getEventCtrl()));
                if (printTime) {
                    Date eventDate = event.getStartTime();
                    if (eventDate != null) {
                        // Same rule as in reportJudge: full date-time without a date filter, time
                        // only with one.
                        if (req.date == null)
                            appendText(eventElem, "date", req.formatDateTime(eventDate));
                        else
                            appendText(eventElem, "date", req.formatTime(eventDate));
                    }
                }
                appendJudges(eventElem, event, req);
            }
        } else {
            JudgeCtrl jc = req.comp.getJudgeCtrl();
            List<Judge> judges = req.comp.getJudges();
            Collections.sort(judges, new JudgeNameCmp(req.nameFormat));
            int count = 0;
            for (Judge judge: judges) {
                List<AssignedJudge> assigns = jc.getAssignments(judge);
                // With a date filter, assignments for events not on that date are removed through
                // the iterator from the list getAssignments returned.
                if (req.date != null) {
                    for (Iterator<AssignedJudge> ji = assigns.iterator();
                                                ji.hasNext(); ) {
                        AssignedJudge assign = ji.next();
                        if (!assign.event.isOnDate(req.date))
                            ji.remove();
                    }
                }
                // Judges left with no assignments are skipped, with or without a date filter.
                if (assigns.isEmpty())
                    continue;
                Element judgeElem = reportJudge(judgelistElem, req, judge,
                                                assigns, printEvents, printTime,
                                                req.date != null);
                // pos counts only listed judges, so skipped ones leave no gap: if the second of
                // three judges is skipped, the others get 1 and 2.
                count++;
                judgeElem.setAttribute("pos", Integer.toString(count));
            }
        }

        return reportElem.getOwnerDocument();
    }
}
