/*
 * Runs the report classes as the printing dialog does on the shared CompetitionTest fixture and
 * checks that each returns a DOM whose serialized XML holds the competition's own data. Two more
 * tests cover reports on a dive with only some awards entered, and the team text of a synchro pair
 * whose clubs share a national parent team. Each report gets its own ReportRequest naming the
 * event and its start time.
 */
package raltavio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionTest;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.EventType;
import raltavio.raltavio.Raltavio;
import raltavio.raltavio.SeriesBits;

import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The report classes as the printing dialog calls them, for a competition with results of one round.
 */
public class ReportsTest {

    @Test
    public void everyReportProducesItsXml() throws Exception {
        CompetitionCtrl cc = CompetitionTest.newCompetition();
        Event event = cc.getEvents().get(0);
        CompetitionTest.enterRound(cc, event, 0);
        // The team-score ruleset is stored and committed before the reports run, so each report
        // sees it.
        cc.getCompetition().setTsRuleset("club");
        cc.store(cc.getCompetition());
        cc.commit();
        Report[] reports = { new AnalyseResultReport(), new DetailedResultsReport(), new DiveListReport(),
            new JudgeEvalReport(), new JudgeListReport(), new MedalsReport(), new ProtocolReport(),
            new PtcpnListReport(), new ResultsReport(), new ScheduleReport(), new StartListReport(),
            new TeamListReport(), new TeamScoresReport() };
        for (Report report : reports) {
            // Each report gets a new request, so no state passes from one report to the next.
            ReportRequest req = new ReportRequest(cc);
            req.addEvent(event);
            req.date = event.getStartTime();
            Document doc = report.report(req);
            assertNotNull(report.getClass().getSimpleName(), doc);
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            String name = report.getClass().getSimpleName();
            // each report shows the competition's own data: a team, or the event in the schedule
            assertTrue(name, xml.toString().contains(report instanceof ScheduleReport ? "<title>Men, 3 m</title>" : "Sharks"));
        }
    }

    /** Awards of a dive still being entered (three of seven judges) don't break the judges' averages. */
    @Test
    public void protocolAndDetailedResultsWithAwardsStillBeingEntered() throws Exception {
        CompetitionCtrl cc = CompetitionTest.newCompetition();
        Event event = cc.getEvents().get(0);
        Diver diver = cc.getEventCtrl().getStartList(event).get(0);
        int[] awards = new int[event.getEventType().getMaxJudges()];
        // Only the first three judges have awards of 12; the other slots keep 255.
        Arrays.fill(awards, 255);
        Arrays.fill(awards, 0, 3, 12);
        cc.getDiveCtrl().setAwards(cc.getDiveCtrl().getDive(diver, 0), event, diver, awards, 20, 0, false);
        cc.commit();
        for (Report report : new Report[] { new ProtocolReport(), new DetailedResultsReport() }) {
            ReportRequest req = new ReportRequest(cc);
            req.addEvent(event);
            req.date = event.getStartTime();
            assertNotNull(report.getClass().getSimpleName(), report.report(req));
        }
    }

    /** The protocol names a synchro pair's teams with nationality, as it does for one diver. */
    @Test
    public void synchroPairTeamWithNationality() throws Exception {
        CompetitionCtrl cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
        Team fin = cc.newTeam();
        fin.setName("Finland");
        fin.setShortName("FIN");
        fin.setNationality("FIN");
        cc.getTeamCtrl().store(fin);
        Team[] clubs = { cc.newTeam(), cc.newTeam() };
        clubs[0].setName("Sharks");
        clubs[1].setName("Dolphins");
        Participant[] pair = new Participant[2];
        for (int i = 0; i < 2; i++) {
            // Both clubs get Finland as parent, whose nationality FIN then appears after each club
            // name.
            clubs[i].setParentTeamPk(fin.getPk());
            cc.getTeamCtrl().store(clubs[i]);
            pair[i] = cc.newPtcpn(clubs[i]);
            pair[i].setLastName("D" + i);
            cc.getParticipantCtrl().store(pair[i]);
        }
        Event event = cc.newEvent(EventType.SYNCRO, cc.getDefaultRuleset(),
            SeriesBits.SERIES_MEN | SeriesBits.SERIES_SENIOR | SeriesBits.SERIES_3);
        cc.commit();
        Diver diver = cc.getDiverCtrl().setParticipant(cc.getEventCtrl().newDiver(event, false), pair[0], event);
        // The second pair member is set on the diver returned by the first call.
        diver = cc.getDiverCtrl().setParticipant2(diver, pair[1], event);
        cc.commit();
        // The two members' texts are joined with "/" in pair order.
        assertEquals("Sharks, FIN/Dolphins, FIN", cc.getDiverCtrl().getTeamNameWithNationality(diver));
    }
}
