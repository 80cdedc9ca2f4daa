/*
 * Adapts a team-scoring ruleset from the competition API to the program's TeamScoreRules. It
 * creates one ruleset instance bound to a competition, asks it for scores and converts each API
 * entry back into a team or participant entry.
 */
package raltavio.raltavio;

import raltavio.competition.TeamScores;
import raltavio.competition.TeamScoresFactory;
import raltavio.raltavio.compapi.CompetitionContextImpl;
import raltavio.raltavio.compapi.PtcpnImpl;
import raltavio.raltavio.compapi.TeamImpl;

import java.util.ArrayList;
import java.util.List;

public class JavaTeamScores implements TeamScoreRules {
	
	private final CompetitionCtrl cc;
	private final TeamScores t;
	
	JavaTeamScores(CompetitionCtrl cc, TeamScoresFactory tf) {
		this.cc = cc;
		// The ruleset instance is created once per adapter, with a context wrapping this
		// competition's controller and entity manager.
		this.t = tf.newInstance(new CompetitionContextImpl(cc, cc.getEntityManager()));
	}
	
	@Override
	public List<TeamScore> getTeamScores() {
		List<TeamScores.TeamScore> scores = t.getTeamScores();
		// A null result from the ruleset becomes an empty list.
		if (scores == null) {
			return new ArrayList<>(0);
		}
		List<TeamScore> rv = new ArrayList<>(scores.size());
		for (TeamScores.TeamScore score : scores) {
			// An entry without a team is taken as a participant entry; the casts throw
			// ClassCastException unless team is a TeamImpl and ptcpn a PtcpnImpl.
			if (score.team != null) {
				rv.add(new TeamScore(((TeamImpl)score.team).t, score.score, score.description));
			} else {
				rv.add(new TeamScore(((PtcpnImpl)score.ptcpn).p, score.score, score.description));
			}
		}
		return rv;
	}
	
}
