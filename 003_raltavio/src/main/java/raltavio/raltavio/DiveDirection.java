package raltavio.raltavio;

public enum DiveDirection {

	FORWARDS(1),
	BACKWARDS(2),
	OUTWARDS(3),
	INWARDS(4);

	public final int value;

	private DiveDirection(int value) {
		this.value = value;
	}

	/**
	 * Returns the representation number of this dive direction.
	 * 
	 * @return a representation number from 1 to 4
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns null for any value outside 1..4.
	 */
	public static DiveDirection valueOf(int representation) {
		for (DiveDirection direction : values())
			if (direction.value == representation)
				return direction;
		return null;
	}

}
