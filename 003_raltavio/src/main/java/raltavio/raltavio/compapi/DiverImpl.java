/*
 * Adapts a stored diver entry to the API Diver view and unpacks its 32-bit score values into
 * Result objects.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Diver;
import raltavio.competition.Result;

public class DiverImpl implements Diver {
	raltavio.raltavio.data.Diver diver;
	
	public DiverImpl(raltavio.raltavio.data.Diver diver) {
		this.diver = diver;
	}

	@Override
	public int getPosition() {
		return diver.getPosition();
	}

	@Override
	public int getRank() {
		return diver.getRank();
	}

	@Override
	public Result getResult() {
		int r = diver.getResult();
		// -1 means no result yet and maps to zero, not null. Otherwise the high and low 16 bits
		// are split, so 0x00050032 gives Result(50, 5).
		if(r == -1)
			return new Result(0,0);
		return new Result(r&0xffff, r>>16);
	}

	@Override
	public Result getStartPoints() {
		int r = diver.getStartPoints();
		if(r == -1)
			return new Result(0,0);
		return new Result(r&0xffff, r>>16);
	}

	@Override
	public boolean isDisqualified() {
		return diver.isDisqualified();
	}

	@Override
	public boolean isAborted() {
		return diver.isAborted();
	}

	@Override
	public boolean isOutsideCompetition() {
		return diver.isOutsider();
	}

	@Override
	public boolean isCompeting() {
		// Outsiders still count as competing; only disqualification or abort excludes a diver.
		return !diver.isDisqualified() && !diver.isAborted();
	}

}
