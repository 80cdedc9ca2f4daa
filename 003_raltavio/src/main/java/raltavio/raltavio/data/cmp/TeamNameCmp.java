/*
 * Orders teams by the names the team controller gives them.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Team;

import java.util.Comparator;

public class TeamNameCmp
    extends NameCmp
    implements Comparator<Team>
{
    private final TeamCtrl tc;

    /**
     * The locale and the team controller both come from the same competition controller, so names
     * are taken and compared for that competition.
     */
    public TeamNameCmp(CompetitionCtrl cc) {
        super(cc.getLocale());
        tc = cc.getTeamCtrl();
    }

    @Override
    public int compare(Team a, Team b) {
        return compareNames(tc.getName(a), tc.getName(b));
    }
}
