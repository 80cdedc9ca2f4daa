/*
 * Presents a team to DCEL scripts with its name copied at construction; two wrappers are equal
 * when their teams share a primary key.
 */
package raltavio.raltavio.dcel;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.data.Team;

/**
 * Wrapper for a team.
 */
public class DCELTeam
{
    final Team t;

    public final String Name;

    DCELTeam(CompetitionCtrl cc, Team t) {
        this.t = t;
        Name = t.getName();
    }

    public Boolean Equals(Object other) {
        if (other instanceof DCELTeam) {
            return t.getPk().equals(((DCELTeam) other).t.getPk());
        }
        return false;
    }
}
