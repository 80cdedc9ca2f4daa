/*
 * Converts difficulty values between a packed int, a short text and raltavio.competition.DD. The
 * int holds the integral digit in the low four bits and the fractional digit in the next four
 * bits, and 0xff marks no value. Each method maps 0xff or null to the empty form on the other
 * side.
 */
package raltavio.raltavio;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DD {
	
	public static String toString(int dd, char fracSep) {
		if (dd == 0xff)
			return null;
		// Both nibbles must be single decimal digits; for example 0x32 gives integral 2 and
		// fractional 3, printed as "2.3" with a dot, while 0x3A gives null.
		if ((dd & 15) <= 9 && (dd >> 4) <= 9) {
			char[] buf = new char[3];
			buf[0] = (char)('0' + (dd & 15));
			buf[1] = fracSep;
			buf[2] = (char)('0' + (dd >> 4));
			return new String(buf);
		}
		return null;
	}
	
	public static String toString(int dd, Locale locale) {
		if (dd == 0xff)
			return null;
		if ((dd & 15) <= 9 && (dd >> 4) <= 9) {
			char[] buf = new char[3];
			buf[0] = (char)('0' + (dd & 15));
			buf[1] = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
			buf[2] = (char)('0' + (dd >> 4));
			return new String(buf);
		}
		return null;
	}
	
	public static String toString(int dd) {
		if (dd == 0xff)
			return null;
		if ((dd & 15) <= 9 && (dd >> 4) <= 9) {
			char[] buf = new char[3];
			buf[0] = (char)('0' + (dd & 15));
			buf[1] = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
			buf[2] = (char)('0' + (dd >> 4));
			return new String(buf);
		}
		return null;
	}
	
	/**
	 * Accepts one digit, or a digit, a dot or comma, and a digit; so "7" gives 7 and "2,3" gives 2
	 * | 3<<4 = 50, and any other text yields 0xff.
	 */
	public static int valueOf(String str) {
		if (str == null)
			return 0xff;
		if (str.length() != 3 && str.length() != 1)
			return 0xff;
		int out = 0;
		char c = str.charAt(0);
		if (c < '0' || c > '9')
			return 0xff;
		out = c - '0';
		if (str.length() == 3) {
			c = str.charAt(1);
			if (c != '.' && c != ',')
				return 0xff;
			c = str.charAt(2);
			if (c < '0' || c > '9')
				return 0xff;
			out |= (c - '0') << 4;
		}
		return out;
	}
	
	public static int valueOf(raltavio.competition.DD dd) {
		if (dd == null)
			return 0xff;
		return dd.getIntegralPart() | (dd.getFractionalPart() << 4);
	}
	
	public static raltavio.competition.DD toDD(int dd) {
		if (dd == 0xff)
			return null;
		return new raltavio.competition.DD(dd & 15, dd >> 4);
	}
	
}
