/*
 * Stands in as a Dive that carries only a diver, a dive number and a position. Every score field
 * reports null or zero, and the fixed flags mark it as not done and invalid.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.Result;

public class DummyDive implements Dive {
	final int diver;
	final DiveNumber dive;
	final int position;
	
	public DummyDive(int diver, DiveNumber dive, int position) {
		this.diver = diver;
		this.dive = dive;
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public DiveNumber getDive() {
		return dive;
	}

	@Override
	public Height getHeight() {
		return null;
	}

	@Override
	public DD getDD() {
		return null;
	}

	@Override
	public Award[] getAwards() {
		return null;
	}

	@Override
	public Result getSum() {
		return Result.ZERO;
	}

	@Override
	public Result getResult() {
		return Result.ZERO;
	}

	@Override
	public Result getTotal() {
		return Result.ZERO;
	}

	@Override
	public int getDiver() {
		return diver;
	}

	@Override
	public int getDiver2() {
		// With a single diver, the second-diver slot repeats the first, which matches DiveImpl's
		// fallback for solo dives.
		return diver;
	}

	@Override
	public int[] getDivers() {
		return new int[]{diver};
	}

	@Override
	public boolean isTeamSyncro() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isInvalid() {
		// It is invalid but not empty, so callers that filter on isEmpty alone will still see it.
		return true;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public Award getMaxAward() {
		// Award defaults are a maximum of ten and, below, no penalty.
		return Award.TEN;
	}

	@Override
	public Award getPenalty() {
		return Award.ZERO;
	}
	
}
