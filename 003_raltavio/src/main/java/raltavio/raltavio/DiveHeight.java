/*
 * Lists the supported diving heights, each with a stored code number, its height in metres and the
 * matching competition Height constant, and converts between those forms and display text. parse
 * and toString(char) use the same text forms, so a height printed with a dot or comma separator
 * parses back to the same constant. The classification methods and isHigher work from these
 * constants alone.
 */
package raltavio.raltavio;

import raltavio.competition.Height;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public enum DiveHeight {
	
	/**
	 * The code numbers do not follow height order (5 m has 2, 3 m has 3), so comparisons go
	 * through the height field, as isHigher does.
	 */
	HEIGHT_1(1, 1, Height.HEIGHT_1),
	HEIGHT_5(2, 5, Height.HEIGHT_5),
	HEIGHT_3(3, 3, Height.HEIGHT_3),
	HEIGHT_7(4, 7, Height.HEIGHT_7),
	HEIGHT_10(5, 10, Height.HEIGHT_10),
	HEIGHT_12(6, 12, Height.HEIGHT_12),
	HEIGHT_15(7, 15, Height.HEIGHT_15),
	HEIGHT_20(8, 20, Height.HEIGHT_20),
	HEIGHT_27(9, 27, Height.HEIGHT_27);
	
	public final int value;
	public final int height;
	public final Height apiType;
	
	private DiveHeight(int value, int height, Height apiType) {
		this.value = value;
		this.height = height;
		this.apiType = apiType;
	}
	
	public int getValue() {
		return value;
	}

	/**
	 * Looks up by code number and returns null for any number outside 1 to 9.
	 */
	public static DiveHeight valueOf(int representation) {
		for (DiveHeight height : values())
			if (height.value == representation)
				return height;
		return null;
	}
	
	public static DiveHeight valueOf(Height apiType) {
		if (apiType == null)
			return null;
		switch (apiType) {
		case HEIGHT_1:
			return HEIGHT_1;
		case HEIGHT_3:
			return HEIGHT_3;
		case HEIGHT_5:
			return HEIGHT_5;
		case HEIGHT_7:
			return HEIGHT_7;
		case HEIGHT_10:
			return HEIGHT_10;
		case HEIGHT_12:
			return HEIGHT_12;
		case HEIGHT_15:
			return HEIGHT_15;
		case HEIGHT_20:
			return HEIGHT_20;
		case HEIGHT_27:
			return HEIGHT_27;
		default:
			// Reached for any Height constant not listed above.
			throw new IllegalArgumentException(apiType.name());
		}
	}
	
	public static DiveHeight parse(String str) {
		if (str.length() == 1) {
			switch (str.charAt(0)) {
			case '1':
				return HEIGHT_1;
			case '3':
				return HEIGHT_3;
			case '5':
				return HEIGHT_5;
			case '7':
				return HEIGHT_7;
			}
		} else {
			// For 7 m the text "7.5" or "7,5" is also accepted, and for 12 m both "12" and
			// "10-12"; any other text, including a one-char string other than 1, 3, 5 or 7,
			// returns null.
			if (str.equals("10")) {
				return HEIGHT_10;
			} else if (str.equals("7.5") || str.equals("7,5")) {
				return HEIGHT_7;
			} else if (str.equals("12") || str.equals("10-12")) {
				return HEIGHT_12;
			} else if (str.equals("15")) {
				return HEIGHT_15;
			} else if (str.equals("20")) {
				return HEIGHT_20;
			} else if (str.equals("27")) {
				return HEIGHT_27;
			}
		}
		return null;
	}
	
	public String toString(char sep) {
		switch (this) {
		case HEIGHT_1:
			return "1";
		case HEIGHT_5:
			return "5";
		case HEIGHT_3:
			return "3";
		case HEIGHT_7:
			// Printed with the given separator between 7 and 5, and 12 m as "10-12", matching what
			// parse accepts.
			return "7" + sep + "5";
		case HEIGHT_10:
			return "10";
		case HEIGHT_12:
			return "10-12";
		case HEIGHT_15:
			return "15";
		case HEIGHT_20:
			return "20";
		case HEIGHT_27:
			return "27";
		default:
			throw new IllegalStateException();
		}
	}
	
	public String toString(Locale locale) {
		return toString(DecimalFormatSymbols.getInstance(locale)
				.getDecimalSeparator());
	}
	
	@Override
	public String toString() {
		return toString(Locale.getDefault());
	}
	
	/**
	 * Every height from 5 m up counts as platform, only 1 m and 3 m as springboard, and 12 m and
	 * higher also as high dive.
	 */
	public boolean isPlatform() {
		switch (this) {
		case HEIGHT_5:
		case HEIGHT_7:
		case HEIGHT_10:
		case HEIGHT_12:
		case HEIGHT_15:
		case HEIGHT_20:
		case HEIGHT_27:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isHighDive() {
		switch (this) {
		case HEIGHT_12:
		case HEIGHT_15:
		case HEIGHT_20:
		case HEIGHT_27:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isSpringboard() {
		switch (this) {
		case HEIGHT_1:
		case HEIGHT_3:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isHigher(DiveHeight other) {
		return height > other.height;
	}
	
	public static String toString(DiveHeight height) {
		if (height == null)
			return null;
		else
			return height.toString();
	}

	public static String toString(DiveHeight height, Locale locale) {
		if (height == null)
			return null;
		else
			return height.toString(locale);
	}
	
	public static String toString(DiveHeight height, char sep) {
		if (height == null)
			return null;
		else
			return height.toString(sep);
	}

}
