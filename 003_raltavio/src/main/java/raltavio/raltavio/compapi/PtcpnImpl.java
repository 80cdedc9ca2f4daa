/*
 * Wraps a stored participant for the API, and two wrappers are equal when their records share a
 * primary key.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Participant;

public class PtcpnImpl implements Participant {
	public final raltavio.raltavio.data.Participant p;

	PtcpnImpl(raltavio.raltavio.data.Participant p) {
		this.p = p;
	}

	@Override
	public int hashCode() {
		// A constant hash stays consistent with the pk-based equals below.
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof PtcpnImpl)
			return p.getPk().equals(((PtcpnImpl)other).p.getPk());
		else return false;
	}

	@Override
	public String getLastName() {
		return p.getLastName();
	}

	@Override
	public String getFirstName() {
		return p.getFirstName();
	}

	@Override
	public int getBirthYear() {
		return p.getYearOfBirth();
	}

	@Override
	public Gender getGender() {
		return p.getGender();
	}

}
