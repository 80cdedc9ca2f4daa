/*
 * A dive as a value, kept in one of two modes: standard (direction, position, half somersaults,
 * half twists) or four ruleset-defined ints, with the armstand and flying flags set apart from the
 * mode. setStandard and setRulesetSpecific switch the mode but leave the other mode's fields as
 * they were. equals and hashCode look only at the current mode's fields, so leftovers from the
 * other mode never affect them.
 */
package raltavio.competition;

import java.util.Objects;

/**
 * A dive: either a standard dive (direction, position, half somersaults and half twists, armstand, flying)
 * or four numbers whose meaning is up to the ruleset.
 */
public class DiveNumber {
	/**
	 * Digits 1 to 4 match the first four Group digits, which getGroup relies on to map a direction
	 * to its group.
	 */
	public enum Direction {
		FRONT(1), BACK(2), REVERSE(3), INWARD(4);

		public final int digit;

		Direction(int digit) {
			this.digit = digit;
		}

		/**
		 * Throws IllegalArgumentException for any digit outside 1 to 4.
		 */
		public static Direction valueOf(int digit) {
			for (Direction d : values()) {
				if (d.digit == digit)
					return d;
			}
			throw new IllegalArgumentException(Integer.toString(digit));
		}
	}

	/**
	 * TWIST and ARMSTAND have no Direction of their own; getGroup picks them from the twists and
	 * the armstand flag.
	 */
	public enum Group {
		FRONT(1), BACK(2), REVERSE(3), INWARD(4), TWIST(5), ARMSTAND(6);

		public final int digit;

		Group(int digit) {
			this.digit = digit;
		}

		public static Group valueOf(int digit) {
			for (Group g : values()) {
				if (g.digit == digit)
					return g;
			}
			throw new IllegalArgumentException(Integer.toString(digit));
		}
	}

	public enum Position {
		STRAIGHT('A'), PIKE('B'), TUCK('C'), FREE('D'), THREE('E');

		public final char letter;

		Position(char letter) {
			this.letter = letter;
		}

		public char getLetter() {
			return letter;
		}

		/**
		 * Throws IllegalArgumentException for any letter other than A to E.
		 */
		public static Position valueOf(char letter) {
			for (Position p : values()) {
				if (p.letter == letter)
					return p;
			}
			throw new IllegalArgumentException(String.valueOf(letter));
		}
	}

	/**
	 * A new instance starts in standard mode with null direction and position.
	 */
	private boolean standard = true;
	private Direction direction;
	private Position position;
	private int somersaults, twists;
	/**
	 * Four zeros until setRulesetSpecific, so the data getters return 0 before then;
	 * setRulesetSpecific replaces the array instead of writing into it.
	 */
	private int[] rulesetData = new int[4];
	private boolean armstand, flying;

	public DiveNumber() {
	}

	public DiveNumber(DiveNumber other) {
		standard = other.standard;
		direction = other.direction;
		position = other.position;
		somersaults = other.somersaults;
		twists = other.twists;
		// Cloned so the copy and the original do not share one array.
		rulesetData = other.rulesetData.clone();
		armstand = other.armstand;
		flying = other.flying;
	}

	/**
	 * Counts are in halves, e.g. 5 half somersaults is two and a half; rulesetData and both flags
	 * are left untouched.
	 */
	public void setStandard(Direction direction, Position position, int halfSomersaults, int halfTwists) {
		standard = true;
		this.direction = direction;
		this.position = position;
		somersaults = halfSomersaults;
		twists = halfTwists;
	}

	public void setRulesetSpecific(int data1, int data2, int data3, int data4) {
		standard = false;
		rulesetData = new int[] { data1, data2, data3, data4 };
	}

	public boolean isStandard() {
		return standard;
	}

	public boolean isRulesetSpecific() {
		return !standard;
	}

	public int getRulesetSpecificData1() {
		return rulesetData[0];
	}

	public int getRulesetSpecificData2() {
		return rulesetData[1];
	}

	public int getRulesetSpecificData3() {
		return rulesetData[2];
	}

	public int getRulesetSpecificData4() {
		return rulesetData[3];
	}

	public boolean isArmstand() {
		return armstand;
	}

	public void setArmstand(boolean armstand) {
		this.armstand = armstand;
	}

	public boolean isFlying() {
		return flying;
	}

	public void setFlying(boolean flying) {
		this.flying = flying;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public Direction getDirection() {
		return direction;
	}

	/**
	 * Armstand wins over twist and twist over direction, e.g. a back dive with 3 half twists gives
	 * TWIST; with neither, direction must be set.
	 */
	public Group getGroup() {
		if (armstand)
			return Group.ARMSTAND;
		if (isTwisted())
			return Group.TWIST;
		return Group.valueOf(direction.digit);
	}

	/** @return somersaults in halves */
	public int getSomersaults() {
		return somersaults;
	}

	/** @return twists in halves */
	public int getTwists() {
		return twists;
	}

	public boolean isTwisted() {
		return twists > 0;
	}

	public boolean isStraight() {
		return position == Position.STRAIGHT;
	}

	public boolean isPike() {
		return position == Position.PIKE;
	}

	public boolean isTuck() {
		return position == Position.TUCK;
	}

	public boolean isFree() {
		return position == Position.FREE;
	}

	public boolean isFront() {
		return direction == Direction.FRONT;
	}

	public boolean isBack() {
		return direction == Direction.BACK;
	}

	public boolean isReverse() {
		return direction == Direction.REVERSE;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DiveNumber))
			return false;
		DiveNumber that = (DiveNumber) other;
		if (standard != that.standard || armstand != that.armstand || flying != that.flying)
			return false;
		// Ruleset-specific dives compare only the four ints and the flags checked above.
		if (!standard)
			return java.util.Arrays.equals(rulesetData, that.rulesetData);
		return direction == that.direction && position == that.position
				&& somersaults == that.somersaults && twists == that.twists;
	}

	@Override
	public int hashCode() {
		// Ruleset-specific hashes leave out the flags; equal objects still get equal hashes
		// because their arrays are equal.
		if (!standard)
			return java.util.Arrays.hashCode(rulesetData);
		return Objects.hash(direction, position, somersaults, twists, armstand, flying);
	}
}
