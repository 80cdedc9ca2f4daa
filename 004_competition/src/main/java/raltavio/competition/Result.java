/*
 * Immutable points kept as one int of hundredths; add, substract and multiply each return a new
 * Result, and the Number conversions drop the fraction.
 */
package raltavio.competition;

/** Points, in hundredths. */
public final class Result extends Number implements Comparable<Result> {
	private static final long serialVersionUID = 1L;

	public static final Result ZERO = new Result(0, 0);

	private final int value;

	public Result(int integral, int hundredths) {
		value = integral * 100 + hundredths;
	}

	public int getIntegralPart() {
		return value / 100;
	}

	public int getFractionalPart() {
		return value % 100;
	}

	public Result add(Result other) {
		return new Result(0, value + other.value);
	}

	public Result substract(Result other) {
		return new Result(0, value - other.value);
	}

	/** @return this times the DD, rounded half up to hundredths */
	public Result multiply(DD dd) {
		// Hundredths times tenths gives thousandths, e.g. 24.00 times DD 2.1 is 2400 * 21 = 50400,
		// (50400 + 5) / 10 = 5040, so 50.40.
		return new Result(0, (value * dd.getValue() + 5) / 10);
	}

	@Override
	public int compareTo(Result other) {
		return Integer.compare(value, other.value);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Result && ((Result) other).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public int intValue() {
		// Truncates toward zero, e.g. 199 gives 1 and -199 gives -1.
		return value / 100;
	}

	@Override
	public long longValue() {
		return value / 100;
	}

	@Override
	public float floatValue() {
		return value / 100f;
	}

	@Override
	public double doubleValue() {
		return value / 100.0;
	}

	public String toString(char decimalSeparator) {
		int f = Math.abs(getFractionalPart());
		// Between -1 and 0 the integral part is 0 and carries no sign, so the minus is added here,
		// e.g. -50 gives "-0.50" while -150 gives "-1.50".
		return (value < 0 && getIntegralPart() == 0 ? "-" : "") + getIntegralPart() + decimalSeparator + (f < 10 ? "0" : "") + f;
	}

	@Override
	public String toString() {
		return toString('.');
	}
}
