package raltavio.raltavio.data.cmp;

import java.util.Date;

/**
 * Base of the entity comparators: null-safe comparisons of the field types
 * they sort by. Null values sort first.
 */
public abstract class Cmp {

	protected Cmp() {
	}

	protected int compare(String a, String b) {
		// Null sorts before any value and two nulls are equal; otherwise natural order applies.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return a.compareTo(b);
	}

	protected int compare(Date a, Date b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return a.compareTo(b);
	}
}
