/*
 * A persisted record of one dive in a dive list. It holds the dive's description, height and
 * difficulty, eleven judge awards, scoring values and the participants who dive it. Small flags
 * (done, armstand, flying, ddEdited) are stored as 0/1 ints. The value 255 marks unset
 * description, height, difficulty and awards, and isEmpty, isValid, hasDd and isDiveValid test for
 * it. DiveDescr and int arrays serve as exchange formats: getDiveDescr and getAwards fill them,
 * and setDive and setAwards read them back.
 */
package raltavio.raltavio.data;

import raltavio.raltavio.DD;
import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.ResultNum;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

public class Dive implements Serializable {
	/**
	 * Sequence name that DiveManager.newDive passes to EntityManager.nextSequence to obtain this
	 * dive's pk.
	 */
	public static final String SEQUENCE = "DIVE";
	@Id
	private int pk;
	@Column(name="divelist_pk")
	private int divelistPk;
	private int number;

	@Column(name="d_state")
	private int dState;
	@Column(name="d_direction")
	private int dDirection;
	@Column(name="d_position")
	private int dPosition;
	@Column(name="d_somersaults")
	private int dSomersaults;
	@Column(name="d_twists")
	private int dTwists;
	@Column(name="d_armstand")
	private int dArmstand;
	@Column(name="d_flying")
	private int dFlying;
	@Column(name="d_height")
	private int dHeight;
	private int dd;

	@Column(name="aw_max_award")
	private int awMaxAward;
	@Column(name="aw_penalty")
	private int awPenalty;

	@Column(name="aw_judge1")
	private int awJudge1;
	@Column(name="aw_judge2")
	private int awJudge2;
	@Column(name="aw_judge3")
	private int awJudge3;
	@Column(name="aw_judge4")
	private int awJudge4;
	@Column(name="aw_judge5")
	private int awJudge5;
	@Column(name="aw_judge6")
	private int awJudge6;
	@Column(name="aw_judge7")
	private int awJudge7;
	@Column(name="aw_judge8")
	private int awJudge8;
	@Column(name="aw_judge9")
	private int awJudge9;
	@Column(name="aw_judge10")
	private int awJudge10;
	@Column(name="aw_judge11")
	private int awJudge11;

	/**
	 * Stored as 0/1; getDone and isDone compare with 1, so any other stored value reads as false.
	 */
	private int done;
	private int sum;
	private int result;
	private int total;

	/**
	 * Packed participant indices: bits 0-3 hold the first, bits 4-7 the second, and bit 0x100
	 * marks a team synchro dive.
	 */
	private int ptcpn;

	private int ddEdited;

	public Dive() {

	}

	/**
	 * Description, height, difficulty and all eleven awards start at 255 so the dive counts as
	 * empty. Direction, position, somersaults, twists, penalty and the scoring fields stay 0.
	 */
	public Dive(int pk, int divelistPk, int number) {
		this.pk = pk;
		this.divelistPk = divelistPk;
		this.number = number;

		this.dState = 255; // all invalid
		this.dHeight = 255;

		this.dd = 255;

		this.awMaxAward = 20;
		this.awJudge1 = 255;
		this.awJudge2 = 255;
		this.awJudge3 = 255;
		this.awJudge4 = 255;
		this.awJudge5 = 255;
		this.awJudge6 = 255;
		this.awJudge7 = 255;
		this.awJudge8 = 255;
		this.awJudge9 = 255;
		this.awJudge10 = 255;
		this.awJudge11 = 255;
	}

	public int getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public int getDivelistPk() {
		return divelistPk;
	}

	public void setDivelistPk(int divelistPk) {
		this.divelistPk = divelistPk;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isFirst() {
		return number == 0;
	}

	/**
	 * Numbers are zero-based, so with a maximum of 6 dives the last dive has number 5.
	 */
	public boolean isLast(Event event) {
		return number == event.getEventType().getMaxDives() - 1;
	}

	public int getDState() {
		return dState;
	}

	public void setDState(int dState) {
		this.dState = dState;
	}

	public boolean isStandard() {
		return dState == 0;
	}

	public int getDDirection() {
		return dDirection;
	}

	public void setDDirection(int dDirection) {
		this.dDirection = dDirection;
	}

	public int getDPosition() {
		return dPosition;
	}

	public void setDPosition(int dPosition) {
		this.dPosition = dPosition;
	}

	public int getDSomersaults() {
		return dSomersaults;
	}

	public void setDSomersaults(int dSomersaults) {
		this.dSomersaults = dSomersaults;
	}

	public int getDTwists() {
		return dTwists;
	}

	public void setDTwists(int dTwists) {
		this.dTwists = dTwists;
	}

	public int getDArmstand() {
		return dArmstand;
	}

	public void setDArmstand(int dArmstand) {
		this.dArmstand = dArmstand;
	}

	public int getDFlying() {
		return dFlying;
	}

	public void setDFlying(int dFlying) {
		this.dFlying = dFlying;
	}

	public int getDHeight() {
		return dHeight;
	}

	public void setDHeight(int dHeight) {
		this.dHeight = dHeight;
	}

	public int getDd() {
		return dd;
	}

	public void setDd(int dd) {
		this.dd = dd;
	}

	public boolean hasDd() {
		return dd != 255;
	}

	public int getAwMaxAward() {
		return awMaxAward;
	}

	public void setAwMaxAward(int awMaxAward) {
		this.awMaxAward = awMaxAward;
	}

	public int getAwPenalty() {
		return awPenalty;
	}

	public void setAwPenalty(int awPenalty) {
		this.awPenalty = awPenalty;
	}

	public int getAwJudge1() {
		return awJudge1;
	}

	public void setAwJudge1(int awJudge1) {
		this.awJudge1 = awJudge1;
	}

	public int getAwJudge2() {
		return awJudge2;
	}

	public void setAwJudge2(int awJudge2) {
		this.awJudge2 = awJudge2;
	}

	public int getAwJudge3() {
		return awJudge3;
	}

	public void setAwJudge3(int awJudge3) {
		this.awJudge3 = awJudge3;
	}

	public int getAwJudge4() {
		return awJudge4;
	}

	public void setAwJudge4(int awJudge4) {
		this.awJudge4 = awJudge4;
	}

	public int getAwJudge5() {
		return awJudge5;
	}

	public void setAwJudge5(int awJudge5) {
		this.awJudge5 = awJudge5;
	}

	public int getAwJudge6() {
		return awJudge6;
	}

	public void setAwJudge6(int awJudge6) {
		this.awJudge6 = awJudge6;
	}

	public int getAwJudge7() {
		return awJudge7;
	}

	public void setAwJudge7(int awJudge7) {
		this.awJudge7 = awJudge7;
	}

	public int getAwJudge8() {
		return awJudge8;
	}

	public void setAwJudge8(int awJudge8) {
		this.awJudge8 = awJudge8;
	}

	public int getAwJudge9() {
		return awJudge9;
	}

	public void setAwJudge9(int awJudge9) {
		this.awJudge9 = awJudge9;
	}

	public int getAwJudge10() {
		return awJudge10;
	}

	public void setAwJudge10(int awJudge10) {
		this.awJudge10 = awJudge10;
	}

	public int getAwJudge11() {
		return awJudge11;
	}

	public void setAwJudge11(int awJudge11) {
		this.awJudge11 = awJudge11;
	}

	public boolean getDone() {
		return done == 1;
	}

	public void setDone(boolean done) {
		this.done = done ? 1 : 0;
	}

	public int getSum() {
		return sum;
	}

	public int getSum2() {
		return ResultNum.sumToResult(sum);
	}

	public void setSum(int sum) {
		this.sum = sum;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Fills and returns the caller's object so one DiveDescr can be reused. Only a stored 1 maps
	 * armstand and flying to true.
	 */
	public DiveDescr getDiveDescr(DiveDescr rv) {
		rv.type = dState;
		rv.direction = dDirection;
		rv.position = dPosition;
		rv.somersaults = dSomersaults;
		rv.twists = dTwists;
		rv.armstand = dArmstand == 1;
		rv.flying = dFlying == 1;
		rv.height = DiveHeight.valueOf(dHeight);
		return rv;
	}

	/**
	 * Height, difficulty and participants are left as they were; only the description fields
	 * change.
	 */
	public void setDive(DiveDescr descr) {
		dState = descr.type;
		dDirection = descr.direction;
		dPosition = descr.position;
		dSomersaults = descr.somersaults;
		dTwists = descr.twists;
		dArmstand = descr.armstand ? 1 : 0;
		dFlying = descr.flying ? 1 : 0;
	}

	/**
	 * Copies description, height, participants and difficulty. Awards, penalty, done, sum, result
	 * and total of this dive keep their own values.
	 */
	public void setDive(Dive other) {
		this.dState = other.dState;
		this.dDirection = other.dDirection;
		this.dPosition = other.dPosition;
		this.dSomersaults = other.dSomersaults;
		this.dTwists = other.dTwists;
		this.dArmstand = other.dArmstand;
		this.dFlying = other.dFlying;
		this.dHeight = other.dHeight;

		this.ptcpn = other.ptcpn;
		this.dd = other.dd;
	}

	/**
	 * Marks the dive as not set
	 */
	public void clearDive() {
		// Only dState is reset, so isDiveValid turns false but isEmpty stays false while height or
		// difficulty is still set.
		dState = 255;
	}

	public DiveHeight getDiveHeight() {
		return DiveHeight.valueOf(dHeight);
	}

	/**
	 * A null height is stored as the 255 marker.
	 */
	public void setDiveHeight(DiveHeight h) {
		if (h == null) {
			dHeight = 255;
		} else {
			dHeight = h.value;
		}
	}

	public String getHeightString() {
		DiveHeight dh = getDiveHeight();

		if (dh != null)
			return dh.toString();

		return null;
	}

	public String getHeightString(char decimalSeparator) {
		DiveHeight dh = getDiveHeight();

		if (dh != null)
			return dh.toString(decimalSeparator);

		return null;
	}

	public String getDDString() {
		return DD.toString(dd);
	}

	public String getDDString(char decimalSeparator) {
		return DD.toString(dd, decimalSeparator);
	}

	public DiveDescr getDiveDescr() {
		return getDiveDescr(new DiveDescr());
	}

	/**
	 * rv needs at least 11 slots, or the array write throws; slot i receives judge i+1.
	 */
	public int[] getAwards(int[] rv) {
		rv[0] = awJudge1;
		rv[1] = awJudge2;
		rv[2] = awJudge3;
		rv[3] = awJudge4;
		rv[4] = awJudge5;
		rv[5] = awJudge6;
		rv[6] = awJudge7;
		rv[7] = awJudge8;
		rv[8] = awJudge9;
		rv[9] = awJudge10;
		rv[10] = awJudge11;

		return rv;
	}

	/**
	 * Position 0 maps to judge 1 and position 10 to judge 11. The error message reports the
	 * one-based judge number, so pos 11 reads "award for 12".
	 */
	private void setAward(int award, int pos) {
		switch(pos) {
		case 0:
			awJudge1 = award;
			break;
		case 1:
			awJudge2 = award;
			break;
		case 2:
			awJudge3 = award;
			break;
		case 3:
			awJudge4 = award;
			break;
		case 4:
			awJudge5 = award;
			break;
		case 5:
			awJudge6 = award;
			break;
		case 6:
			awJudge7 = award;
			break;
		case 7:
			awJudge8 = award;
			break;
		case 8:
			awJudge9 = award;
			break;
		case 9:
			awJudge10 = award;
			break;
		case 10:
			awJudge11 = award;
			break;
		default:
			throw new IllegalArgumentException("award for " + (pos + 1));
		}
	}

	/**
	 * An array longer than 11 throws once index 11 is reached, after the first eleven awards are
	 * written, and done is then left unchanged. A shorter array leaves the remaining judges
	 * untouched.
	 */
	public void setAwards(int[] awards, boolean done) {
		for(int i = 0; i < awards.length; ++ i) {
			setAward(awards[i], i);
		}

		setDone(done);
	}

	public int[] getAwards() {
		return getAwards(new int[11]);
	}

	public boolean isDone() {
		return this.done == 1;
	}

	public boolean isDiveValid() {
		return dState != 255;
	}

	public int getPtcpn() {
		return ptcpn;
	}

	public int getPtcpn1() {
		return ptcpn & 0xf;
	}

	/**
	 * Shifts out the first index: for ptcpn 0x132 this yields 3.
	 */
	public int getPtcpn2() {
		return (ptcpn >> 4) & 0xf;
	}

	/**
	 * Returns two indices only when the 0x100 bit is set, otherwise just the first.
	 */
	public int[] getPtcpns() {
		if(isTeamSyncro()) {
			return new int[] { getPtcpn1(), getPtcpn2() };
		} else {
			return new int[] { getPtcpn1() };
		}
	}

	public void setPtcpn(int ptcpn) {
		this.ptcpn = ptcpn;
	}

	public void setPtcpns(int ptcpn1, int ptcpn2) {
		// Example: setPtcpns(2, 3) stores 0x100 | 0x30 | 0x2 = 0x132, which reads back as 2 and 3.
		// Each index must fit in 4 bits (0 to 15) to be read back unchanged.
		this.ptcpn = 0x100 | (ptcpn2 << 4) | ptcpn1;
	}

	/**
	 * Any value of 0x100 or more counts, including one stored directly through setPtcpn.
	 */
	public boolean isTeamSyncro() {
		return ptcpn >= 0x100;
	}

	/**
	 * A partly filled dive is neither empty nor valid; both checks need all three fields to agree.
	 */
	public boolean isEmpty() {
		return dState == 255 && dHeight == 255 && dd == 255;
	}

	public boolean isValid() {
		return dState != 255 && dHeight != 255 && dd != 255;
	}

	public boolean isDdEdited() {
		return this.ddEdited == 1;
	}

	public void setDdEdited(boolean ddEdited) {
		this.ddEdited = ddEdited ? 1 : 0;
	}
}
