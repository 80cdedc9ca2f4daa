/*
 * Extends the dive adapter with data read from a paired syncro record: the second diver's dive and
 * height, their award limits, and the synchronisation award limits. The award fields use the same
 * low-bit half-step encoding as the base class.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Award;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.SyncroDive;
import raltavio.raltavio.DiveHeight;

public class SyncroDiveImpl extends DiveImpl implements SyncroDive {
	final raltavio.raltavio.data.SyncroDive syncroDive;

	public SyncroDiveImpl(raltavio.raltavio.data.Dive dive, raltavio.raltavio.data.SyncroDive syncroDive) {
		// The base dive supplies the first diver's data and shared scores; syncroDive supplies the
		// rest.
		super(dive);
		this.syncroDive = syncroDive;
	}

	@Override
	public DiveNumber getDive2() {
		return syncroDive.getDiveDescr().toDiveNumber();
	}

	@Override
	public Height getHeight2() {
		DiveHeight dh = syncroDive.getDiveHeight();
		if(dh != null)
			return dh.apiType;
		else
			return null;
	}

	@Override
	public Award getMaxAward2() {
		int aw = syncroDive.getAwMaxAward2();
		// A stored 19 decodes to Award(9, 5).
		return new Award(aw>>1, (aw & 1) * 5);
	}

	@Override
	public Award getPenalty2() {
		int aw = syncroDive.getAwPenalty2();
		return new Award(aw>>1, (aw & 1) * 5);
	}

	@Override
	public Award getSyncroMaxAward() {
		int aw = syncroDive.getAwMaxAwardS();
		return new Award(aw>>1, (aw & 1) * 5);
	}

	@Override
	public Award getSyncroPenalty() {
		int aw = syncroDive.getAwPenaltyS();
		return new Award(aw>>1, (aw & 1) * 5);
	}

}
