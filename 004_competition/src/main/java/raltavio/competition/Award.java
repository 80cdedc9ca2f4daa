package raltavio.competition;

/** A judge's award, 0 - 10 in half points. */
public final class Award implements Comparable<Award> {
	public static final Award ZERO = new Award(0, 0);
	public static final Award TEN = new Award(10, 0);

	/** award in half points */
	private final int halves;

	public Award(int integral, int tenths) {
		// Tenths are rounded down to the half: 7.3 gives 7.0, and 7.5 and 7.9 give 7.5. So equal
		// halves mean equal awards.
		halves = integral * 2 + (tenths >= 5 ? 1 : 0);
	}

	public int getIntegralPart() {
		return halves >> 1;
	}

	public int getFractionalPart() {
		return (halves & 1) * 5;
	}

	public boolean isZero() {
		return halves == 0;
	}

	public Award substract(Award other) {
		return new Award((halves - other.halves) >> 1, ((halves - other.halves) & 1) * 5);
	}

	int getHalves() {
		return halves;
	}

	@Override
	public int compareTo(Award other) {
		return Integer.compare(halves, other.halves);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Award && ((Award) other).halves == halves;
	}

	@Override
	public int hashCode() {
		return halves;
	}

	/** @return index of the first highest award among the first count, skipping nulls; -1 if none */
	public static int findMaximum(Award[] awards, int count) {
		// An empty exclude list, so only nulls are skipped.
		return findMaximum(awards, count, new int[0]);
	}

	/** @return index of the first highest award, skipping nulls and the excluded indexes; -1 if none */
	public static int findMaximum(Award[] awards, int count, int[] excludeIdx) {
		int rv = -1;
		for (int i = 0; i < count; ++i) {
			// Strict > keeps the first of equal highest awards.
			if (awards[i] != null && !contains(excludeIdx, i) && (rv < 0 || awards[i].halves > awards[rv].halves))
				rv = i;
		}
		return rv;
	}

	/** @return index of the last lowest award among the first count, skipping nulls; -1 if none */
	public static int findMinimum(Award[] awards, int count) {
		return findMinimum(awards, count, new int[0]);
	}

	/**
	 * @return index of the last lowest award, skipping nulls and the excluded indexes; -1 if none.
	 * The last one is taken so that equal awards give another index than {@link #findMaximum}.
	 */
	public static int findMinimum(Award[] awards, int count, int[] excludeIdx) {
		int rv = -1;
		for (int i = 0; i < count; ++i) {
			// <= keeps the last of equal lowest awards. With all awards equal, the maximum is
			// index 0 and the minimum is count - 1.
			if (awards[i] != null && !contains(excludeIdx, i) && (rv < 0 || awards[i].halves <= awards[rv].halves))
				rv = i;
		}
		return rv;
	}

	private static boolean contains(int[] idx, int i) {
		for (int x : idx) {
			if (x == i)
				return true;
		}
		return false;
	}
}
