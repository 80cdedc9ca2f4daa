/*
 * Medal counts tied to the team they were counted for.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Team;

public class TeamMedals extends Medals {

    public final Team team;
    
    public TeamMedals(final Team team) {
        this.team = team;
    }
    
}
