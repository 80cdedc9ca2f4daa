/*
 * Packs a decimal result with two fractional digits into one int: the integral part sits in the
 * low 16 bits and the hundredths (0 to 99) sit from bit 16 up. Parsing, formatting, comparison,
 * addition and subtraction all work on this packing. valueOf(Result) and toResult convert between
 * the packing and Result. The value -1 formats as an empty string.
 */
package raltavio.raltavio;

import raltavio.competition.Result;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ResultNum {

    /**
     * Parses a result number
     *
     * @param text characters in the form "0.0"
     * @return value, ready to be saved into database
     */
    public static int valueOf(String text) {
        // Digits before the first '.' or ',' build v, and the separator moves v into dec. The
        // first fractional digit counts tens and the second adds units. For example, "12.5" gives
        // dec=12 and v=50, so it returns 12 | (50 << 16). "7" returns 7 with no fraction, and
        // "12." returns 12.
        int v = 0;
        int dec = 0;
        boolean frac1 = false;
        boolean frac2 = false;

        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Only the first separator is accepted; a second '.' or ',' fails the digit test below
            // and throws.
            if (!frac1 && (c == '.' || c == ','))  {
                frac1 = true;
                dec = v;
                v = 0;
            } else if (c < '0' || c > '9') {
                throw new IllegalArgumentException(text);
            } else {
                if (!frac1 && !frac2) {
                    v = v * 10 + (c - '0');
                } else if (!frac2) {
                    v = 10 * (c - '0');
                    frac2 = true;
                } else if (frac2) {
                    v += (c - '0');
                    // A character after the second fractional digit throws, so at most two
                    // decimals are allowed.
                    if (i + 1 < chars.length) {
                        throw new IllegalArgumentException(text);
                    }
                }
            }
        }

        if (!frac1 && !frac2) {
            return v;
        } else {
            if (v >= 100) {
                throw new IllegalArgumentException(text);
            }

            return dec | (v << 16);
        }
    }

    /**
     * The low byte becomes the integral part and the second byte becomes the hundredths. For
     * example, 0x0532 gives 0x32 | 0x050000, which is 50 with fraction 5 and prints as "50.05".
     */
    public static int sumToResult(int sum) {
        return (sum & 0xff) | ((sum & 0xff00) << 8);
    }

    /**
     * Returns a result number.
     */
    public static String toString(int num, char decimalSeparator) {
        // -1 is the empty result. A fraction above 99 returns null, and a fraction below 10 is
        // padded with a zero, so 12 | (5 << 16) prints as "12.05" with '.'.
        if (num == -1) {
            return "";
        }

        int dec = num & 0xffff;
        int frac = num >> 16;

        if (frac > 99) {
            return null;
        } else if (frac < 10) {
            return Integer.toString(dec) + decimalSeparator + '0' + Integer.toString(frac);
        } else {
            return Integer.toString(dec) + decimalSeparator + Integer.toString(frac);
        }
    }

    /**
     * Returns a result number.
     */
    public static String toString(int award, Locale locale) {
        // The separator comes from the locale's DecimalFormatSymbols, so the same number may print
        // with ',' or '.'.
        return toString(award, DecimalFormatSymbols.getInstance(locale).getDecimalSeparator());
    }

    public static String toString(int award) {
        return toString(award, Locale.getDefault());
    }

    /**
     * Compares integer-encoded result numbers.
     * Returns a positive value if result1 > result2,
     * zero if they are equal and a negative value if result1 < result2.
     */
    public static int compare(int result1, int result2) {
        // Integral parts decide first and give only +1 or -1; the fractions are subtracted only
        // when the integral parts are equal.
        int d1 = result1 & 0xffff;
        int d2 = result2 & 0xffff;
        if (d1 == d2) {
            int f1 = result1 >> 16;
            int f2 = result2 >> 16;
            return f1 - f2;
        } else if (d1 > d2) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns sum of result numbers.
     */
    public static int add(int result1, int result2) {
        int d1 = result1 & 0xffff;
        int d2 = result2 & 0xffff;

        int f1 = result1 >> 16;
        int f2 = result2 >> 16;

        int d3 = d1 + d2;
        int f3 = f1 + f2;

        // Carries overflowing hundredths: 12.75 + 3.50 gives d3=15 and f3=125, which becomes 16
        // and 25, that is 16.25.
        if (f3 >= 100) {
            d3 += 1;
            f3 -= 100;
        }

        return (f3 << 16) | d3;
    }

    public static int substract(int result1, int result2) {
        int dec = (result1 & 0xffff) - (result2 & 0xffff);
        int frac = result1 >> 16;
        int frac2 = result2 >> 16;

        // Borrows from the integral part: 5.20 - 2.50 gives dec=3, and since 20 < 50 the result is
        // dec=2 with frac=100-30=70, that is 2.70.
        if (frac < frac2) {
            dec -= 1;
            frac = 100 - (frac2 - frac);
        } else {
            frac -= frac2;
        }

        return (frac << 16) | dec;
    }

    public static int valueOf(Result r) {
        // Uses the same packing as valueOf(String); toResult reverses it.
        return r.getIntegralPart() | (r.getFractionalPart() << 16);
    }

    public static Result toResult(int value) {
        return new Result(value & 0xffff, value >> 16);
    }
}
