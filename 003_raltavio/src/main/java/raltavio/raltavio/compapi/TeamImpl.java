/*
 * Wraps a stored team for the API with a display name fixed at construction, and compares teams by
 * primary key.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Team;

public class TeamImpl implements Team {
	public final raltavio.raltavio.data.Team t;
	private final String name;

	TeamImpl(raltavio.raltavio.data.Team t, String name) {
		this.t = t;
		this.name = name;
	}

	@Override
	public int hashCode() {
		return 0;
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof TeamImpl)
			return t.getPk().equals(((TeamImpl)other).t.getPk());
		else return false;
	}
	
	@Override
	public String getName() {
		// Returns the name passed in, so later changes to the stored team's data do not show here.
		return name;
	}

	@Override
	public String getShortName() {
		return t.getShortName();
	}

}
