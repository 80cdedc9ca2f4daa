/*
 * Builds the medal table in XML. It picks the team list by option, drops teams without
 * participants, counts each remaining team's medals, sorts the counts and writes them in order.
 * Equal counts share a position, and teams without events are left out without using up a
 * position.
 */
package raltavio.report;

import raltavio.raltavio.Medals;
import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.TeamMedals;
import raltavio.raltavio.data.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Programme report: number of medals per team
 */
public class MedalsReport extends AbstractReport
{
    /** printing option: print countries only */
    public static final String COUNTRIES_ONLY_OPTION =
                                            "PRT_OPT_TEAM_COUNTRIES";
    /** printing option: print clubs only, no countries */
    public static final String NO_COUNTRIES_OPTION =
                                            "PRT_OPT_TEAM_NO_COUNTRIES";

    public boolean supportsDate()
    {
        return false;
    }

    public boolean supportsEvents()
    {
        return false;
    }

    public boolean supportsDivers()
    {
        return false;
    }

    public Document report(ReportRequest req)
    {
        Element reportElem = initReportDocument();
        Element medalsElem = appendElem(reportElem, "medals");
        Element headerElem = addReportHeader(medalsElem, req);
        appendText(headerElem, "gold-label",
                req.getString("print.medals.gold"));
        appendText(headerElem, "silver-label",
                req.getString("print.medals.silver"));
        appendText(headerElem, "bronze-label",
                req.getString("print.medals.bronze"));

        TeamCtrl tc = req.comp.getTeamCtrl();

        List<Team> teams;
        // Countries-only wins when both options are set; with neither, all teams are used.
        if (req.testOption(COUNTRIES_ONLY_OPTION))
            teams = req.comp.getCountries();
        else if (req.testOption(NO_COUNTRIES_OPTION))
            teams = req.comp.getClubs();
        else
            teams = req.comp.getTeams();
        // Teams with no participants are removed from the fetched list through its iterator before
        // counting.
        for (Iterator<Team> ti = teams.iterator(); ti.hasNext(); ) {
            Team t = ti.next();
            if (tc.getParticipants(t).isEmpty())
                ti.remove();
        }
        List<TeamMedals> medals = new ArrayList<TeamMedals>(teams.size());

        for (Team team: teams)
            medals.add(tc.countMedals(team));

        // Order comes from the natural ordering of TeamMedals.
        Collections.sort(medals);

        // The starting comparison value holds Integer.MAX_VALUE counts, so the first listed team
        // starts a new position.
        Medals prevMedals = new Medals();
        prevMedals.bronze = Integer.MAX_VALUE;
        prevMedals.silver = Integer.MAX_VALUE;
        prevMedals.gold = Integer.MAX_VALUE;

        int pos = 0, nteam = 0;
        for (TeamMedals tmedals: medals) {
            // Teams without events are skipped before nteam is incremented, so they take no
            // position.
            if (req.comp.getTeamCtrl().getEvents(tmedals.team).isEmpty())
                continue;

            Element teamElem = appendElem(medalsElem, "team");
            nteam++;
            // teams with equal medal counts share a position
            if (prevMedals.compareTo(tmedals) != 0) {
                // pos becomes the number of teams listed so far, giving competition ranking:
                // gold/silver/bronze counts 3/1/0, 3/1/0 and 2/0/0 get positions 1, 1 and 3.
                pos = nteam;
                prevMedals = tmedals;
            }

            appendText(teamElem, "name", tc.getName(tmedals.team));
            appendText(teamElem, "short-name",
                       tc.getName(tmedals.team, 20, true));
            appendText(teamElem, "pos", Integer.toString(pos));
            appendText(teamElem, "gold", Integer.toString(tmedals.gold));
            appendText(teamElem, "silver", Integer.toString(tmedals.silver));
            appendText(teamElem, "bronze", Integer.toString(tmedals.bronze));
        }

        return reportElem.getOwnerDocument();
    }
}
