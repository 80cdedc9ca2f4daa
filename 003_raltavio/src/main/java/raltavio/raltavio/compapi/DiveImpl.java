/*
 * Adapts a stored dive record to the competition API's Dive view, decoding its bit-packed fields
 * on every call instead of caching them. Difficulty, awards and results are kept as packed ints,
 * and 255 (0xff) marks a byte that has not been set.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.raltavio.DiveHeight;

public class DiveImpl implements Dive {
	final raltavio.raltavio.data.Dive dive;

	public DiveImpl(raltavio.raltavio.data.Dive dive) {
		this.dive = dive;
	}
	
	@Override
	public int getPosition() {
		return dive.getNumber();
	}

	@Override
	public DiveNumber getDive() {
		return dive.getDiveDescr().toDiveNumber();
	}

	@Override
	public Height getHeight() {
		DiveHeight dh = dive.getDiveHeight();
		if(dh != null)
			return dh.apiType;
		else
			return null;
	}

	@Override
	public DD getDD() {
		int dd = dive.getDd();
		// 255 means no difficulty is set. Otherwise the low nibble and the remaining high bits are
		// split apart, so 0x23 gives DD(3, 2).
		if(dd == 255)
			return null;
		return new DD(dd & 0xf, dd>>4);
	}

	@Override
	public Award[] getAwards() {
		int[] aw = dive.getAwards();
		// The returned array has the same length as the stored one, and slots stored as 255 stay
		// null, so callers must expect null entries.
		Award[] rv = new Award[aw.length];
		for(int i = 0; i < aw.length; ++i) {
			if(aw[i] != 255)
				rv[i] = new Award(aw[i]>>1, (aw[i] & 1) * 5);
		}
		return rv;
	}

	@Override
	public Result getSum() {
		int sum = dive.getSum();
		// The sum keeps its low part in 8 bits, so 0x0312 gives Result(18, 3).
		return new Result(sum&0xff, sum>>8);
	}

	@Override
	public Result getResult() {
		int result = dive.getResult();
		// Result and total split at 16 bits instead, so 0x00030012 gives Result(18, 3).
		return new Result(result&0xffff, result>>16);
	}
	
	@Override
	public Result getTotal() {
		int result = dive.getTotal();
		return new Result(result&0xffff, result>>16);
	}

	@Override
	public int getDiver() {
		return dive.getPtcpn1();
	}

	@Override
	public int getDiver2() {
		int[] p = dive.getPtcpns();
		// Falls back to the first participant when there is no second one, so a solo dive reports
		// the same diver twice.
		return p != null && p.length > 1 ? p[1] : dive.getPtcpn1();
	}

	@Override
	public int[] getDivers() {
		return dive.getPtcpns();
	}

	@Override
	public boolean isTeamSyncro() {
		return dive.isTeamSyncro();
	}
	
	@Override
	public boolean isEmpty() {
		// Empty needs all three fields unset, while isInvalid below is true as soon as any one of
		// them is unset.
		return dive.getDState() == 0xff &&
				dive.getDHeight() == 0xff &&
				dive.getDd() == 0xff;
	}
	
	@Override
	public boolean isInvalid() {
		return dive.getDState() == 0xff ||
				dive.getDHeight() == 0xff ||
				dive.getDd() == 0xff;
	}
	
	@Override
	public boolean isDone() {
		return dive.isDone();
	}
	
	@Override
	public Award getMaxAward() {
		int aw = dive.getAwMaxAward();
		return new Award(aw>>1, (aw & 1) * 5);
	}
	
	@Override
	public Award getPenalty() {
		int aw = dive.getAwPenalty();
		return new Award(aw>>1, (aw & 1) * 5);
	}
}
