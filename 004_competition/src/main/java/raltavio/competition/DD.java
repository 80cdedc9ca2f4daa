package raltavio.competition;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Degree of difficulty, in tenths. */
public final class DD implements Comparable<DD> {
	public static final DD ZERO = new DD(0, 0);

	private final int value;

	public DD(int integral, int tenths) {
		// Stored as tenths, so DD(2, 7) is 27. add, compare and equals work on this one int.
		value = integral * 10 + tenths;
	}

	public int getIntegralPart() {
		return value / 10;
	}

	public int getFractionalPart() {
		return value % 10;
	}

	/** @return the DD in tenths */
	public int getValue() {
		return value;
	}

	public DD add(DD other) {
		return new DD(0, value + other.value);
	}

	@Override
	public int compareTo(DD other) {
		return Integer.compare(value, other.value);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DD && ((DD) other).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	public String toString(char decimalSeparator) {
		return Integer.toString(getIntegralPart()) + decimalSeparator + getFractionalPart();
	}

	public String toString(Locale locale) {
		return toString(DecimalFormatSymbols.getInstance(locale).getDecimalSeparator());
	}

	@Override
	public String toString() {
		return toString('.');
	}

	/**
	 * Parses "d.d", "d,d" or "d".
	 * @return null for null or an empty string
	 * @throws IllegalArgumentException if the text is not a DD
	 */
	public static DD valueOf(String text) {
		if (text == null || text.isEmpty())
			return null;
		// One or two digits with at most one tenth digit: "3.2", "3,2" and "12" pass, while "3.25"
		// throws.
		if (!text.matches("\\d{1,2}([.,]\\d)?"))
			throw new IllegalArgumentException(text);
		// The pattern allows at most one separator, so the larger index is its position, or -1 if
		// there is none.
		int sep = Math.max(text.indexOf('.'), text.indexOf(','));
		if (sep < 0)
			return new DD(Integer.parseInt(text), 0);
		return new DD(Integer.parseInt(text.substring(0, sep)), text.charAt(sep + 1) - '0');
	}
}
