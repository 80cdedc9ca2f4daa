/*
 * Builds the team scores report from the competition's team score rules, writing one entry per
 * score in the order the rules return them. A type element is written before each run of scores
 * that share a non-null type, and each entry is named by its team or, failing that, by its
 * participant with team.
 */
package raltavio.report;

import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.TeamScoreRules;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TeamScoresReport extends AbstractReport {

	@Override
	public boolean supportsDate() {
		return false;
	}
	@Override
	public boolean supportsEvents() {
		return false;
	}
	public boolean supportsDivers() {
		return false;
	}

	@Override
	public Document report(ReportRequest req) throws ReportException {

		Element report = initReportDocument("teamscores", req);

		final TeamCtrl tc = req.comp.getTeamCtrl();
		final TeamScoreRules rules = req.comp.getTeamScoreRules();

		if (rules != null) {

			String curType = null;

			for (TeamScoreRules.TeamScore ts : rules.getTeamScores()) {

				// A type element is written only when the type changes. A null type writes nothing
				// and leaves curType as it was, so types A, null, A write one heading.
				if (((curType == null) || !(curType.equals(ts.type))) && (ts.type != null)) {
					appendText(report, "type", ts.type);
					curType = ts.type;
				}

				Element entry = appendElem(report, "entry");

				// The team takes precedence over the participant; with neither set, the entry
				// holds only the score.
				if (ts.team != null) {
					appendText(entry, "name", tc.getName(ts.team));
					appendText(entry, "short-name", tc.getName(ts.team, 32, false));
				}
				else if (ts.ptcpn != null) {
					appendText(entry, "name", req.comp.getParticipantCtrl().getNameWithTeam(ts.ptcpn, req.nameFormat));
					appendText(entry, "short-name", req.comp.getParticipantCtrl().getNameWithTeam(ts.ptcpn, req.nameFormat.limitLength(32)));
				}

				// The score text uses the request's decimal separator.
				appendText(entry, "score", ts.toString(req.decimalSeparator));
			}
		}
		return report.getOwnerDocument();
	}
}
