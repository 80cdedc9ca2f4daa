/*
 * Enumerates five dive positions, each with a number from 1 to 5 and a letter from A to E, and
 * finds a position by either.
 */
package raltavio.raltavio;

public enum DivePosition {

	STRAIGHT(1, 'A'),
	PIKE(2, 'B'),
	TUCK(3, 'C'),
	FREE(4, 'D'),
	THREE(5, 'E');

	public final int value;

	public final char symbol;

	private DivePosition(int value, char symbol) {
		this.value = value;
		this.symbol = symbol;
	}

	/**
	 * Returns the representation number of this dive position.
	 * 
	 * @return a representation number from 1 to 5
	 */
	public int getValue() {
		return value;
	}

	public char getSymbol() {
		return symbol;
	}

	/**
	 * Linear search that returns null for a number outside 1 to 5, such as 6.
	 */
	public static DivePosition valueOf(int representation) {
		for (DivePosition position : values())
			if (position.value == representation)
				return position;
		return null;
	}

	/**
	 * Same search by letter: 'C' gives TUCK, and a letter other than A to E gives null.
	 */
	public static DivePosition valueOf(char symbol) {
		for (DivePosition position : values())
			if (position.symbol == symbol)
				return position;
		return null;
	}

}
