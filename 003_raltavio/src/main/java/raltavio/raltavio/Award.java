/*
 * Converts judge awards between an int code counting half points (0 to 20 for 0.0 to 10.0) and
 * display strings or the competition Award object, with 255 standing for no award.
 */
package raltavio.raltavio;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Award
{
    /**
     * Codes out of range give null. An odd code is a half point, so 13 becomes "6", the separator
     * and "5". 20 is written as "10" without decimals, and other even codes end in the separator
     * and "0".
     */
    public static String toString(int award, char decimalSeparator) {
        if (award < 0 || award > 20) return null;
        if ((award & 1) == 1) {
            String s = Integer.toString(award >> 1) + decimalSeparator + "5";
            return s;
        }
        String s;
        if (award == 20)
            s = "10";
        else
            s = Integer.toString(award >> 1) + decimalSeparator + "0";
        return s;
    }

    /**
     * Same conversion, with the separator taken from the locale's DecimalFormatSymbols; the next
     * overload uses the default locale.
     */
    public static String toString(int award, Locale locale) {
        if (award < 0 || award > 20) return null;
        if ((award & 1) == 1) {
            String s = Integer.toString(award >> 1) + DecimalFormatSymbols.getInstance(locale).getDecimalSeparator() + "5";
            return s;
        }
        String s;
        if (award == 20)
            s = "10";
        else
            s = Integer.toString(award >> 1) + DecimalFormatSymbols.getInstance(locale).getDecimalSeparator() + "0";
        return s;
    }

    public static String toString(int award) {
        if (award < 0 || award > 20) return null;
        if ((award & 1) == 1) {
            String s = Integer.toString(award >> 1) + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "5";
            return s;
        }
        String s;
        if (award == 20)
            s = "10";
        else
            s = Integer.toString(award >> 1) + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "0";
        return s;
    }

    /**
     * Uses the ½ sign for half points and no decimals: 13 gives "6½", 12 gives "6", and 1 gives
     * just "½" rather than "0½".
     */
    public static String toShortString(int award) {
        if (award < 0 || award > 20) return null;
        if (award == 1) return "\u00bd";
        if ((award & 1) == 1) {
            return Integer.toString(award >> 1) + "\u00bd";
        }
        return Integer.toString(award >> 1);
    }

    /**
     * Doubles the integral part and adds one for a fractional part of 5, so 7.5 maps to 15. Any
     * other fractional value is dropped, and null maps to 255.
     */
    public static int valueOf(raltavio.competition.Award award) {
        if (award == null) return 255;
        return (award.getIntegralPart() << 1) + (award.getFractionalPart() == 5 ? 1 : 0);
    }

    /**
     * Inverse of valueOf: 15 gives integral 7 and fractional 5, and 14 gives 7 and 0.
     */
    public static raltavio.competition.Award toAward(int value) {
        if (value == 255) return null;
        return new raltavio.competition.Award(value >> 1, (value & 1) * 5);
    }
}
