/*
 * Supplies team scores: each TeamScore pairs a score and a type string with either a team or a
 * participant, the other being null.
 */
package raltavio.raltavio;

import raltavio.competition.Result;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;

import java.util.List;

public interface TeamScoreRules {

    List<TeamScore> getTeamScores();

    public static class TeamScore {
        
        public final Team team;
        public final Participant ptcpn;
        public final Number score;
        public final String type;
        
        public TeamScore(final Participant ptcpn, final Number score,
                final String type) {
            this.team = null;
            this.ptcpn = ptcpn;
            this.score = score;
            this.type = type;
        }

        public TeamScore(final Team team, final Number score, 
                final String type) {
            this.team = team;
            this.ptcpn = null;
            this.score = score;
            this.type = type;
        }
        
        /**
         * Result scores format themselves. Any other number uses toString with each '.' swapped
         * for the separator, so 12.5 with ',' gives 12,5.
         */
        public String toString(final char decimalSeparator) {
            if (((Object) this.score) instanceof Result) {
                return ((Result) ((Object) this.score)).toString(decimalSeparator);
            } else {   
                return this.score.toString().replace('.', decimalSeparator);
            }
        }
    }
    
}
