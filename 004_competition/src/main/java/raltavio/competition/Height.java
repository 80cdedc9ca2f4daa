/*
 * Heights in declaration order, so isHigherThan and isLowerThan compare by that order, and the
 * abstract ruleset's maximum-height check depends on it. Each constant keeps its text for parse
 * and toString, plus a stock string key.
 */
package raltavio.competition;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Dive heights, lowest first. */
public enum Height {
	HEIGHT_1("1", CompetitionContext.StockString.HEIGHT_1_METER),
	HEIGHT_3("3", CompetitionContext.StockString.HEIGHT_3_METERS),
	HEIGHT_5("5", CompetitionContext.StockString.HEIGHT_5_METERS),
	HEIGHT_7("7.5", CompetitionContext.StockString.HEIGHT_7_METERS),
	HEIGHT_10("10", CompetitionContext.StockString.HEIGHT_10_METERS),
	HEIGHT_12("12", CompetitionContext.StockString.HEIGHT_12_METERS),
	HEIGHT_15("15", CompetitionContext.StockString.HEIGHT_15_METERS),
	HEIGHT_20("20", CompetitionContext.StockString.HEIGHT_20_METERS),
	HEIGHT_27("27", CompetitionContext.StockString.HEIGHT_27_METERS);

	private final String text;
	public final CompetitionContext.StockString string;

	Height(String text, CompetitionContext.StockString string) {
		this.text = text;
		this.string = string;
	}

	public boolean isHigherThan(Height other) {
		return compareTo(other) > 0;
	}

	public boolean isLowerThan(Height other) {
		return compareTo(other) < 0;
	}

	/** @return the height for "1", "3", "5", "7.5" (or "7,5"), "10" ..., null if unknown */
	public static Height parse(String text) {
		// Text must not be null; trimming and the comma swap let " 7,5 " match HEIGHT_7.
		String t = text.trim().replace(',', '.');
		for (Height h : values()) {
			if (h.text.equals(t))
				return h;
		}
		return null;
	}

	public String toString(Locale locale) {
		// Only "7.5" has a dot, so only that height changes, e.g. to "7,5" where the separator is
		// a comma.
		return text.replace('.', DecimalFormatSymbols.getInstance(locale).getDecimalSeparator());
	}

	@Override
	public String toString() {
		return text;
	}
}
