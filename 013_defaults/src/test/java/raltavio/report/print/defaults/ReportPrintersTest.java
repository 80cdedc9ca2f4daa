/*
 * Builds one small competition once for all tests: a team, seven judges on panel A, and three
 * divers who each do 105B, in a random start order. Each diver's seven awards are set from the
 * start position. Every ReportPrinter offered by a ServiceLoader provider is stored under its id.
 * The tests render core reports, and hand-written report XML wrapped in DefaultReportData, through
 * the a4 printer wrapped in PDFReportPrinter and through the xhtml and pressresults stream
 * printers. They read the results back with PDFBox or a DOM parser. All tests share the static
 * competition and only read it.
 */
package raltavio.report.print.defaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.EventType;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.Raltavio;
import raltavio.raltavio.SeriesBits;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.report.DefaultReportData;
import raltavio.report.DiveListReport;
import raltavio.report.JudgeEvalReport;
import raltavio.report.MedalsReport;
import raltavio.report.ProtocolReport;
import raltavio.report.Report;
import raltavio.report.ReportData;
import raltavio.report.ReportRequest;
import raltavio.report.ResultsReport;
import raltavio.report.StartListReport;
import raltavio.report.TeamListReport;
import raltavio.report.print.GraphicsReportPrinter;
import raltavio.report.print.PDFReportPrinter;
import raltavio.report.print.PageConfig;
import raltavio.report.print.ReportPrinter;
import raltavio.report.print.ReportPrinterProvider;
import raltavio.report.print.StreamReportPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reports of a small competition, built by the core as the print panel builds them, printed by the built-in printers
 * found through the module's service file.
 */
public class ReportPrintersTest {

    /**
     * One name contains a non-ASCII letter, so the printers' encoding is checked along with the
     * layout.
     */
    private static final String[] DIVER_NAMES = { "Lehtinen", "Åberg", "Nowak" };
    private static CompetitionCtrl cc;
    private static Event event;
    /**
     * Maps printer ids to printers. Tests use "prt.a4", "xhtml" and "pressresults"; a later
     * provider offering the same id replaces the earlier printer.
     */
    private static final Map<String, ReportPrinter> printers = new HashMap<String, ReportPrinter>();

    @BeforeClass
    public static void newCompetition() throws Exception {
        cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
        Competition comp = cc.getCompetition();
        comp.setName("Spring Cup");
        comp.setPlace("Tampere");
        cc.store(comp);
        Team team = cc.newTeam();
        team.setName("Sharks");
        cc.getTeamCtrl().store(team);
        event = cc.newEvent(EventType.NORMAL, cc.getDefaultRuleset(),
            SeriesBits.SERIES_MEN | SeriesBits.SERIES_SENIOR | SeriesBits.SERIES_3);
        for (int i = 0; i < 7; i++) {
            Judge j = cc.newJudge(team);
            j.setFirstName("Judge");
            j.setLastName("J" + i);
            // assignJudge returns the changed event, so event is reassigned after each of the
            // seven judges, in positions 0 to 6.
            event = cc.getEventCtrl().assignJudge(event, new JudgeAssign(JudgeAssign.Panel.A, i),
                cc.getJudgeCtrl().store(j));
        }
        cc.commit();
        for (String name : DIVER_NAMES) {
            Participant p = cc.newPtcpn(team);
            p.setFirstName("Diver");
            p.setLastName(name);
            cc.getParticipantCtrl().store(p);
            // newDiver adds a diver to the event, and setParticipant links the participant and
            // returns the diver used below.
            Diver diver = cc.getDiverCtrl().setParticipant(cc.getEventCtrl().newDiver(event, false), p, event);
            Dive dive = cc.getDiveCtrl().setDive(cc.getDiveCtrl().getDive(diver, 0), event, diver, "105B");
            cc.getDiveCtrl().setHeight(dive, event, diver, cc.getEventCtrl().getHeight(event));
            cc.commit();
        }
        // The start list is random, but awards follow start positions, so the ranking does not
        // depend on the order of DIVER_NAMES.
        cc.getEventCtrl().randomStartList(event);
        cc.commit();
        for (Diver diver : cc.getEventCtrl().getStartList(event)) {
            // The array has one slot per judge the event type allows; only the first seven get
            // awards. Each award is 10 plus twice the start position, so position 3 gives 16,
            // which reports print as 8.0; the tests expect 3 * 8.0 * 2.4 = 57.60 points for that
            // diver.
            int[] awards = new int[event.getEventType().getMaxJudges()];
            Arrays.fill(awards, 255);
            Arrays.fill(awards, 0, 7, 10 + 2 * diver.getPosition());
            cc.getDiveCtrl().setAwards(cc.getDiveCtrl().getDive(diver, 0), event, diver, awards, 20, 0, true);
            cc.commit();
        }
        // The providers are found through the module's service file, so a printer missing from it
        // fails the lookups below with a null.
        for (ReportPrinterProvider provider : ServiceLoader.load(ReportPrinterProvider.class)) {
            for (ReportPrinter printer : provider.getReportPrinters()) {
                printers.put(printer.getId(), printer);
            }
        }
    }

    /**
     * Reports on the one event with the given option strings. The English locale gives labels such
     * as "Results" and "Start list".
     */
    private static ReportData report(Report report, String... options) throws Exception {
        ReportRequest req = new ReportRequest(cc);
        req.addEvent(event);
        req.options.addAll(Arrays.asList(options));
        return new DefaultReportData(Locale.ENGLISH, report.report(req));
    }

    private static String xhtmlText(ReportData report) throws Exception {
        return new String(print((StreamReportPrinter) printers.get("xhtml"), report), StandardCharsets.UTF_8);
    }

    /**
     * Each printout gets a title and the printer's name as subject, and no images.
     */
    private static byte[] print(StreamReportPrinter printer, ReportData report) throws Exception {
        PageConfig pageCfg = new PageConfig();
        pageCfg.setTitle("Spring Cup");
        pageCfg.setSubject(printer.getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        printer.print(out, pageCfg, report);
        return out.toByteArray();
    }

    /**
     * Checks the page count before extracting the text; the document is closed even when the
     * assertion fails.
     */
    private static String pdfText(byte[] pdf, int pages) throws Exception {
        PDDocument doc = PDDocument.load(pdf);
        try {
            assertEquals(pages, doc.getNumberOfPages());
            return new PDFTextStripper().getText(doc);
        } finally {
            doc.close();
        }
    }

    @Test
    public void a4PrinterDrawsResultsAndStartListToPdf() throws Exception {
        PDFReportPrinter pdf = new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4"));
        assertTrue(pdf.supportsReport(ResultsReport.class) && pdf.supportsReport(StartListReport.class));

        String results = pdfText(print(pdf, report(new ResultsReport())), 1);
        assertTrue(results, results.startsWith("Results"));
        assertTrue(results, results.contains("Competition: Spring Cup") && results.contains("Place: Tampere"));
        String startList = pdfText(print(pdf, report(new StartListReport())), 1);
        assertTrue(startList, startList.startsWith("Start list"));
        for (String name : DIVER_NAMES) {
            assertTrue(results, results.contains(name));
            assertTrue(startList, startList.contains(name));
        }
        // the best diver (last in the start list, highest awards: 8.0 * 3 * 2.4) heads the results
        assertTrue(results, results.matches("(?s).*\\n1\\. [^\\n]*57[.,]60\\n.*"));
    }

    @Test
    public void xhtmlPrinterWritesAPageWithTheRows() throws Exception {
        StreamReportPrinter xhtml = (StreamReportPrinter) printers.get("xhtml");
        byte[] page = print(xhtml, report(new ResultsReport()));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Turning off external DTD loading keeps the XHTML doctype from causing the parser to
        // fetch a DTD.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(page));
        assertEquals("http://www.w3.org/1999/xhtml", doc.getDocumentElement().getNamespaceURI());
        NodeList rows = doc.getElementsByTagNameNS("http://www.w3.org/1999/xhtml", "tr");
        // Each diver gets one table row, so the count must equal the number of names.
        assertEquals(DIVER_NAMES.length, rows.getLength());
        String first = rows.item(0).getTextContent();
        assertTrue(first, first.contains("1.") && first.contains("57"));
        String text = doc.getDocumentElement().getTextContent();
        for (String name : DIVER_NAMES) {
            assertTrue(text, text.contains(name));
        }
        assertEquals("Results", ((Element) doc.getElementsByTagNameNS("http://www.w3.org/1999/xhtml", "h1").item(0))
            .getTextContent());
    }

    @Test
    public void pressResultsPrinterWritesOneLinePerDiver() throws Exception {
        StreamReportPrinter press = (StreamReportPrinter) printers.get("pressresults");
        assertTrue(press.supportsReport(ResultsReport.class));
        assertTrue(!press.supportsReport(StartListReport.class));
        String text = new String(print(press, report(new ResultsReport())), StandardCharsets.UTF_8);
        // The first line is the heading and the fourth holds the first-placed diver.
        String[] lines = text.split("\n");
        assertTrue(text, lines[0].startsWith("Results - Spring Cup, Tampere"));
        assertTrue(text, lines[3].startsWith("1. ") && lines[3].contains("Sharks") && lines[3].matches(".*57[.,]60"));
        for (String name : DIVER_NAMES) {
            assertTrue(text, text.contains(name));
        }
    }

    @Test
    public void a4PrinterKeepsRowsWiderThanThePageOnIt() throws Exception {
        // judge evaluation: names, teams, dive and seven awards in a row
        byte[] pdf = print(new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4")), report(new JudgeEvalReport()));
        List<TextPosition> glyphs = new ArrayList<TextPosition>();
        PDDocument doc = PDDocument.load(pdf);
        String text;
        try {
            // The stripper is subclassed so that every glyph's position is recorded while the text
            // is extracted.
            text = new PDFTextStripper() {
                @Override
                protected void processTextPosition(TextPosition glyph) {
                    glyphs.add(glyph);
                    super.processTextPosition(glyph);
                }
            }.getText(doc);
        } finally {
            doc.close();
        }
        for (TextPosition glyph : glyphs) {
            // Each glyph's right edge must lie within 595 points, the A4 width in points.
            assertTrue(glyph.getUnicode() + " at " + glyph.getX(), glyph.getX() + glyph.getWidth() <= 595);
        }
        // the best diver's 8.0 from each judge
        assertEquals(text, 7, text.split("8\\.0", -1).length - 1);
    }

    @Test
    public void groupingOptionsKeepEachTeamsRows() throws Exception {
        // teams by events: the event's teams are its rows
        String teams = pdfText(print(new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4")),
            report(new TeamListReport(), TeamListReport.GROUP_BY_EVENTS_OPTION)), 1);
        assertTrue(teams, teams.contains("Sharks"));
        assertTrue(xhtmlText(report(new TeamListReport(), TeamListReport.GROUP_BY_EVENTS_OPTION)).contains("Sharks"));
        // participants by teams: the report lists the teams, then every participant with its team
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
            "<report><ptcpnlist><header><title>Participants</title></header><team>Dolphins</team><team>Sharks</team>"
            + "<ptcpn pos='1'><name>Åberg</name><team>Sharks</team></ptcpn>"
            + "<ptcpn pos='2'><name>Nowak</name><team>Dolphins</team></ptcpn></ptcpnlist></report>").getBytes("UTF-8")));
        ReportData ptcpns = new DefaultReportData(Locale.ENGLISH, doc);
        String pdfText = pdfText(print(new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4")), ptcpns), 1);
        String page = xhtmlText(ptcpns);
        for (String text : new String[] {pdfText, page}) {
            // The search for "Sharks" starts at Nowak, so it finds the Sharks group that follows
            // the Dolphins group, not an earlier mention.
            int dolphins = text.indexOf("Dolphins"), nowak = text.indexOf("Nowak"), sharks = text.indexOf("Sharks", nowak);
            assertTrue(text, dolphins < nowak && nowak < sharks && sharks < text.indexOf("Åberg"));
        }
    }

    @Test
    public void medalColumnsAreNamed() throws Exception {
        String medals = pdfText(print(new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4")),
            report(new MedalsReport())), 1);
        // PDF text extraction separates the three medal headers with single spaces.
        assertTrue(medals, medals.contains("Gold Silver Bronze"));
        assertTrue(xhtmlText(report(new MedalsReport())).contains("<th>Gold</th>"));
    }

    @Test
    public void protocolShowsTheSignatureLineAndPhaseNames() throws Exception {
        ReportData signed = report(new ProtocolReport(), ProtocolReport.SIG_OPTION);
        String protocol = pdfText(print(new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4")), signed), 1);
        assertTrue(protocol, protocol.contains("Signature: ___"));
        assertTrue(xhtmlText(signed).contains("Signature: ___"));
        // with phases, a diver's earlier phase follows under its name
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
            "<report><protocol><header><title>Protocol</title></header><event><event-name>Men, 3 m</event-name><divers>"
            + "<diver><name>Nowak</name><dives><dive><dive>105B</dive><dd>2.4</dd></dive></dives>"
            + "<phase name='Preliminary'><dives><dive><dive>205B</dive><dd>3.0</dd></dive></dives><dd-sum>3.0</dd-sum></phase>"
            + "</diver></divers></event></protocol></report>").getBytes("UTF-8")));
        ReportData phases = new DefaultReportData(Locale.ENGLISH, doc);
        String pdfText = pdfText(print(new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4")), phases), 1);
        // The phase name and its DD sum must share one line, with the phase's dive number on the
        // next.
        assertTrue(pdfText, pdfText.matches("(?s).*Preliminary +3[.]0\n205B.*"));
        assertTrue(xhtmlText(phases).contains("Preliminary 3.0"));
    }

    @Test
    public void diveNumbersCountFromOne() throws Exception {
        // dive lists and judge evaluation number the dives from 0 in the report
        String diveList = pdfText(print(new PDFReportPrinter((GraphicsReportPrinter) printers.get("prt.a4")),
            report(new DiveListReport())), 1);
        // The report's dive index 0 must print as 1, and never as 0.
        assertTrue(diveList, diveList.contains("\n1 105B") && !diveList.contains("0 105B"));
        for (Report report : new Report[] {new DiveListReport(), new JudgeEvalReport()}) {
            String page = xhtmlText(report(report));
            assertTrue(page, page.contains("<td class=\"pos\">1</td>") && !page.contains("<td class=\"pos\">0</td>"));
        }
        // start positions, and the protocol's dive numbers, as they are
        assertTrue(xhtmlText(report(new JudgeEvalReport())).matches("(?s).*<tr class=\"diver\">\\s*<td class=\"pos\">1</td>.*"));
        String protocol = xhtmlText(report(new ProtocolReport()));
        // The protocol must show its one dive as 1, and no 2 must appear.
        assertTrue(protocol, protocol.contains("<td class=\"pos\">1</td>") && !protocol.contains("<td class=\"pos\">2</td>"));
    }
}
