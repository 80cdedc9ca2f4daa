package raltavio.report;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionTest;
import raltavio.raltavio.data.Event;

import java.io.StringWriter;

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
        cc.getCompetition().setTsRuleset("club");
        cc.store(cc.getCompetition());
        cc.commit();
        Report[] reports = { new AnalyseResultReport(), new DetailedResultsReport(), new DiveListReport(),
            new JudgeEvalReport(), new JudgeListReport(), new MedalsReport(), new ProtocolReport(),
            new PtcpnListReport(), new ResultsReport(), new ScheduleReport(), new StartListReport(),
            new TeamListReport(), new TeamScoresReport() };
        for (Report report : reports) {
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
}
