/*
 * Builds the DOM pieces that the report classes share. These are an empty document with a "report"
 * root, a header with localized labels, competition name, place and a chosen date, participants'
 * years of birth, and an event's judges grouped by role and panel. Every element is created with a
 * null namespace and attached to its parent straight away. Subclasses therefore pass only parent
 * elements around. Subclasses start with initReportDocument, add one section per event with
 * addReportHeader, finish with appendJudges, and return the root's owner document.
 */
package raltavio.report;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventType;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.SyncroJudgeType;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractReport implements Report {
    protected Element appendElem(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElementNS(null, name);
        parent.appendChild(e);
        return e;
    }

    /**
     * The element is appended even when text is null; it is then left empty, so the tag is still
     * present for readers of the XML.
     */
    protected Element appendText(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(null, name);
        if (text != null) {
            e.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        parent.appendChild(e);
        return e;
    }

    /**
     * Returns the "report" root element, not the Document; callers reach the document through
     * getOwnerDocument at the end. A ParserConfigurationException is rethrown unchecked, so report
     * methods need no throws clause.
     */
    protected Element initReportDocument() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        DocumentBuilder docBuilder;
        try {
            docBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
        Document doc = docBuilder.newDocument();
        Element report = doc.createElementNS(null, "report");
        doc.appendChild(report);
        return report;
    }

    /**
     * Returns the new typeName section rather than the root.
     */
    protected Element initReportDocument(String typeName, ReportRequest req) {
        Element root = initReportDocument();
        //report
        Element report = appendElem(root, typeName);
        addReportHeader(report, req, "print." + typeName + ".title");
        return report;
    }

    /**
     * Index 0 holds the section and index 1 its header, so callers can add their own header fields
     * next to the shared ones.
     */
    protected Element[] initReport(Element root, String typeName, ReportRequest req, Event event) {
        //report
        Element report = appendElem(root, typeName);
        Element header = addReportHeader(report, req, "print." + typeName + ".title", event);
        return new Element[] {
            report, header
        };
    }

    /**
     * The title key comes from the parent's local name, which is available because appendElem uses
     * createElementNS: a "result-analyse" parent gives "print.result-analyse.title".
     */
    protected Element addReportHeader(Element parent, ReportRequest req) {
        return addReportHeader(parent, req, "print." + parent.getLocalName() + ".title", null);
    }

    protected Element addReportHeader(Element parent, ReportRequest req, Event event) {
        return addReportHeader(parent, req, "print." + parent.getLocalName() + ".title", event);
    }

    protected Element addReportHeader(Element parent, ReportRequest req, String titleKey) {
        return addReportHeader(parent, req, titleKey, null);
    }

    protected Element addReportHeader(Element parent, ReportRequest req, String titleKey, Event event) {
        Element header = appendElem(parent, "header");
        appendText(header, "title", req.getString(titleKey));
        appendText(header, "competition-label", req.getString("print.label.competition"));
        appendText(header, "place-label", req.getString("print.label.place"));
        appendText(header, "date-label", req.getString("print.label.date"));

        Competition comp = req.comp.getCompetition();
        appendText(header, "competition", comp.getName());
        appendText(header, "place", comp.getPlace());
        // The date is chosen only when the competition has no legacy date. The request's date
        // comes first, then the given event's start time, then the start time of the sole
        // requested event. If that leaves no date, or a legacy date exists, the competition's own
        // date in the format locale is used.
        String date = null;
        if (comp.getLegacyDate() == null) {
            if (req.date != null) {
                date = req.formatDate(req.date);
            } else if (event != null) {
                date = req.formatDate(event.getStartTime());
            } else if (req.events != null && req.events.size() == 1) {
                date = req.formatDate(req.events.get(0).getStartTime());
            }
        }
        if (date == null) {
            date = comp.getDate(req.comp.getFormatLocale());
        }
        appendText(header, "date", date);
        return header;
    }

    /**
     * Nothing is appended for a null participant, or for a year of birth of 0, which is treated as
     * unknown.
     */
    public void appendPtcpnYOB(Element parent, String elemName, Participant p) {
        if (p != null) {
            int yob = p.getYearOfBirth();
            if (yob != 0) {
                appendText(parent, elemName, Integer.toString(yob));
            }
        }
    }

    /**
     * Each non-null participant with a known year gets an element named elemNameBase plus its
     * 1-based position among non-null participants, such as "yob1". An unknown year still uses up
     * a position. All years are also joined under elemNameBase, with "?" standing for an unknown
     * year, as in "1990/?".
     */
    public void appendPtcpnYOB(Element parent, String elemNameBase, Participant[] ptcpns) {
        int ptcpnPos = 1;
        String yobAll = "";
        for (Participant ptcpn : ptcpns) {
            if (ptcpn != null) {
                int yob = ptcpn.getYearOfBirth();
                if (yob != 0) {
                    String yobs = Integer.toString(yob);
                    appendText(parent, elemNameBase + ptcpnPos, yobs);
                    if (ptcpnPos == 1) {
                        yobAll = yobs;
                    } else {
                        yobAll = yobAll + '/' + yobs;
                    }
                } else {
                    if (ptcpnPos == 1) {
                        yobAll = "?";
                    } else {
                        yobAll+="/?";
                    }
                }
                ptcpnPos++;
            }
        }
        // The joined element is left out when there are no non-null participants, or when there is
        // just one and its year is unknown.
        if (!yobAll.isEmpty() && !yobAll.equals("?")) {
            // When the string is longer than nine characters (three or more years), each
            // four-digit year becomes a dash and its last two digits: "1990/1992/1995" turns into
            // "-90/-92/-95". "?" parts are kept as they are.
            if (yobAll.length() > 9) {
                String yobAll2 = "";
                for (String part : yobAll.split("\\/")) {
                    if (part.length() == 4) {
                        part = '-' + part.substring(2);
                    }
                    if (yobAll2.isEmpty()) {
                        yobAll2 = part;
                    } else {
                        yobAll2 = yobAll2 + '/' + part;
                    }
                }
                yobAll = yobAll2;
            }
            appendText(parent, elemNameBase, yobAll);
        }
    }

    /**
     * A null judge writes nothing. The label is the localized labelKey if one is given, otherwise
     * the judge number if it is positive. A type is written only for the three syncro judge types.
     */
    private void addJudge(Element parent, String elemName, Judge judge, int jnum, SyncroJudgeType jtype, String labelKey, ReportRequest req)
    {
        if (judge == null) {
            return;
        }
        Element elem = appendElem(parent, elemName);
        if (labelKey != null) {
            appendText(elem, "label", req.getString(labelKey));
        } else if (jnum > 0) {
            appendText(elem, "label", Integer.toString(jnum));
        }
        if (jtype != null) {
            switch (jtype) {
                case SYNCRO:
                    appendText(elem, "type", req.getString("print.judge_type.syncro"));
                    break;
                case TECH_A:
                    appendText(elem, "type", req.getString("print.judge_type.exec_a"));
                    break;
                case TECH_B:
                    appendText(elem, "type", req.getString("print.judge_type.exec_b"));
                    break;
            }
        }
        appendText(elem, "name", judge.getName(req.nameFormat));
        // A team that has a parent team is reported as the parent.
        Team team = req.comp.getJudgeCtrl().getTeam(judge);
        if (team != null && team.getParentTeamPk() != null) {
            team = req.comp.getTeamCtrl().getTeam(team.getParentTeamPk());
        }
        if (team != null) {
            appendText(elem, "team", req.comp.getTeamCtrl().getName(team));
        }
        // The short fields cap the name format at 20 characters; last-name passes null as the
        // first name, so only the surname is formatted.
        NameFormat limitedName = req.nameFormat.limitLength(20);
        appendText(elem, "short-name", judge.getName(limitedName));
        appendText(elem, "last-name", limitedName.formatName(null, judge.getLastName()));
        if (team != null) {
            appendText(elem, "short-team", team.getShortName());
        }
    }

    private void addSpecialJudge(Element parent, Event event, JudgeAssign ja, String typeName, String labelKey, EventCtrl ec, ReportRequest req) {
        addJudge(parent, typeName, ec.getJudge(event, ja), 0, null, labelKey, req);
    }

    /**
     * Lists the 1-based rounds this panel judges. It then tries every judge position up to the
     * largest judge count of any event type. addJudge skips empty positions, so the numbering can
     * have gaps. The reserve judge comes last.
     */
    private void addPanel(Element parent, JudgeAssign.Panel panel, Event event, int nrounds, String labelKey, ReportRequest req) {
        Element elem = appendElem(parent, "panel");
        appendText(elem, "label", req.getString(labelKey));
        Element roundsElem = appendElem(elem, "rounds");
        for (int round = 0; round < nrounds; round++) {
            if (event.isPanel(round, panel)) {
                appendText(roundsElem, "round", Integer.toString(round + 1));
            }
        }
        EventCtrl ec = req.comp.getEventCtrl();
        for (int jnum = 0; jnum < EventType.getMaxJudgesAll(); jnum++) {
            addJudge(elem, "judge", ec.getJudge(event, new JudgeAssign(panel, jnum)),
                      jnum + 1, event.isSyncro() ? event.getJudgeType(jnum) : null, null, req);
        }
        addJudge(elem, "reserve", ec.getJudge(event, new JudgeAssign(panel, JudgeAssign.POS_RESERVE)),
                  0, null, "print.label.reserve_judge", req);
    }

    /**
     * Panel A is always written; panel B only for panelled events. The trailing labels are for the
     * layout.
     */
    public void appendJudges(Element parent, Event event, ReportRequest req) {
        //judges
        Element header = appendElem(parent, "judges");
        if (event.isSyncro()) {
            appendElem(header, "syncro");
        }
        EventCtrl ec = req.comp.getEventCtrl();
        int nrounds = ec.getRounds(event);
        appendText(header, "rounds", Integer.toString(nrounds));

        addSpecialJudge(header, event, JudgeAssign.REFEREE,   "referee",   "print.label.referee",          ec, req);
        addSpecialJudge(header, event, JudgeAssign.SECRETARY, "secretary", "print.label.secretary",        ec, req);
        addSpecialJudge(header, event, JudgeAssign.ASSISTANT, "assistant", "print.label.assistant_referee", ec, req);

        addPanel(header, JudgeAssign.Panel.A, event, nrounds, "print.label.panel_a", req);
        if (ec.isPanelled(event)) {
            addPanel(header, JudgeAssign.Panel.B, event, nrounds, "print.label.panel_b", req);
        }

        appendText(header, "judges-label",         req.getString("print.label.judges"));
        appendText(header, "panel-on-rounds",      req.getString("print.label.panel_on_rounds"));
    }
}
