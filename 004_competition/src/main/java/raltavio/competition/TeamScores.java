package raltavio.competition;

import java.util.List;

/** Scores of teams over the competition. */
public interface TeamScores {
	/**
	 * Public mutable fields and no constructor, so any field may be left null.
	 */
	class TeamScore {
		public Team team;
		public Participant ptcpn;
		public Number score;
		public String description;
	}

	List<TeamScore> getTeamScores();
}
