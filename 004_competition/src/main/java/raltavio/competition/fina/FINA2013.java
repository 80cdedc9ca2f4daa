package raltavio.competition.fina;

import raltavio.competition.Award;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;

/** FINA rules 2013-2015: the same DD, awards and panels as FINA 2009, dive lists with a minimum height. */
public class FINA2013 {
	// flat API

	public static DD calculateDD(DiveNumber dive, Height height) {
		// Every rule here is FINA 2009's; only the dive list validators below differ.
		return FINA2009.calculateDD(dive, height);
	}

	public static DD combineSynchroDD(DD dd1, DD dd2) {
		return FINA2009.combineSynchroDD(dd1, dd2);
	}

	public static boolean checkJudges(Event event, boolean panelled, int countA, int countB) {
		return FINA2009.checkJudges(event, panelled, countA, countB);
	}

	public static Award[] calculateEffectiveAwards(Event event, Dive dive) {
		return FINA2009.calculateEffectiveAwards(event, dive);
	}

	public static Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3) {
		return FINA2009.calculateSum(event, awards, awardCount, sumAllFor3);
	}

	public static Result[] calculateSynchroResults(Event event, Award[] awards, int awardCount, DD dd) {
		return FINA2009.calculateSynchroResults(event, awards, awardCount, dd);
	}

	/**
	 * Parses a FINA dive number such as "107C", "5253B", "626C" or "6243D":
	 * group, direction (or flying digit), half somersaults, half twists (groups 5 and 6), position.
	 * @return the dive, null if the text is not a dive number
	 */
	public static DiveNumber parseDive(String dive) {
		// A group digit 1-6, two to four digits, then a letter A-E. Any other text gives null.
		if (dive == null || !dive.matches("[1-6]\\d{2,4}[A-E]"))
			return null;
		// e.g. "5253B": group 5, middle digits "253", position B.
		int group = dive.charAt(0) - '0';
		String digits = dive.substring(1, dive.length() - 1);
		boolean armstand = group == 6;
		// Armstand dives are twisted only with three middle digits: "6243D" has twists, "626C" has
		// none.
		boolean twisted = group == 5 || (armstand && digits.length() == 3);
		int direction = group;
		boolean flying = false;
		// Groups 5 and 6 carry the direction in the first middle digit. Groups 1-4 are their own
		// direction, and the digit after them is the flying flag.
		if (group >= 5) {
			direction = digits.charAt(0) - '0';
		} else {
			flying = digits.charAt(0) == '1';
			// Only 0 or 1 may follow a group digit 1-4.
			if (digits.charAt(0) > '1')
				return null;
		}
		// Drops the direction or flying digit. "5253B" leaves "53", "107C" leaves "7".
		digits = digits.substring(1);
		int twists = 0;
		if (twisted) {
			// A twisted dive needs a somersault digit besides the twist digit.
			if (digits.length() < 2)
				return null;
			// The twist count is always the last digit: "53" gives 3 twists and leaves "5".
			twists = digits.charAt(digits.length() - 1) - '0';
			digits = digits.substring(0, digits.length() - 1);
		}
		// Rejects more than two somersault digits, a direction outside 1-4 and a twisted dive with
		// zero twists.
		if (digits.length() > 2 || direction < 1 || direction > 4 || (twisted && twists == 0))
			return null;
		DiveNumber dn = new DiveNumber();
		dn.setStandard(DiveNumber.Direction.valueOf(direction),
				DiveNumber.Position.valueOf(dive.charAt(dive.length() - 1)),
				Integer.parseInt(digits), twists);
		dn.setArmstand(armstand);
		dn.setFlying(flying);
		return dn;
	}

	/** @return the FINA dive number, null for a ruleset specific dive */
	public static String toString(DiveNumber dn) {
		// Only standard dives have a FINA number, and null gives null.
		if (dn == null || !dn.isStandard())
			return null;
		StringBuilder sb = new StringBuilder();
		// Armstand is tested before twisted, so a twisted armstand dive starts with 6, as in
		// "6243D".
		if (dn.isArmstand())
			sb.append('6').append(dn.getDirection().digit);
		else if (dn.isTwisted())
			sb.append('5').append(dn.getDirection().digit);
		else
			sb.append(dn.getDirection().digit).append(dn.isFlying() ? '1' : '0');
		sb.append(dn.getSomersaults());
		// Twists are written only for twisted dives, which is why "626C" is one digit shorter than
		// "6243D".
		if (dn.isTwisted())
			sb.append(dn.getTwists());
		return sb.append(dn.getPosition().letter).toString();
	}

	// infrastructure

	/** FINA 2009 dive list rules, with a lowest allowed height. */
	public static class DiveValidator extends FINA2009.DiveValidator {
		protected final Height minHeight;

		public DiveValidator(int limitedCount, int unlimitedCount, int requiredGroups, DD ddLimit,
				Series.Height height, Height minHeight, Height maxHeight) {
			// The 2009 validator has no lower bound, so this class keeps it.
			super(limitedCount, unlimitedCount, requiredGroups, ddLimit, height, maxHeight);
			this.minHeight = minHeight;
		}

		@Override
		protected boolean checkHeight(Dive d) {
			// A null minimum skips the lower bound; the 2009 height check still runs.
			if (minHeight != null && d.getHeight().isLowerThan(minHeight))
				return false;
			return super.checkHeight(d);
		}
	}

	/** Both divers of a pair do the same dive from the same height. */
	public static class SyncroDiveValidator extends DiveValidator {
		public SyncroDiveValidator(int diveCount, int requiredGroups, Series.Height height, Height minHeight,
				Height maxHeight) {
			// No limited dives and no DD limit: all diveCount dives are unlimited.
			super(0, diveCount, requiredGroups, null, height, minHeight, maxHeight);
		}

		@Override
		protected int getRequiredUnlimitedGroupCount() {
			// Always 0, so pairs have no required count of unlimited groups.
			return 0;
		}

		@Override
		public Ruleset.DiverCheckResult checkDive(Dive d) {
			// A dive that is not a SyncroDive throws ClassCastException here.
			SyncroDive sdive = (SyncroDive) d;
			// Both halves must match before the list checks run. The result carries the dive's
			// position plus one.
			if (!sdive.getDive().equals(sdive.getDive2()) || sdive.getHeight() != sdive.getHeight2()) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, d.getPosition() + 1, null);
			}
			return super.checkDive(d);
		}
	}
}
