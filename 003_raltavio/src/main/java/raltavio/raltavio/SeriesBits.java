/*
 * Packs a Series's gender, age group, board height and ruleset-specific flag into one int bit set,
 * writes such a set back onto a Series, and turns it into localized text. getSeriesBits builds the
 * int, toSeries decodes it, and seriesToString reads it through isSeries tests against the
 * single-bit constants. The low 13 bits are flags, and bits 16 and up hold a number whose meaning
 * depends on SERIES_SPECIAL: a ruleset-specific id when it is set, otherwise a masters age range
 * index. getSeriesBits sets at most one flag per category. So toSeries(getSeriesBits(s), t)
 * restores all four properties, as long as each has a value handled here and the id fits in 16
 * bits.
 */
package raltavio.raltavio;

import raltavio.competition.Series;

import java.util.Locale;
import java.util.ResourceBundle;

public class SeriesBits {
    public static final int SERIES_MEN = 0x0001;             // 001
    public static final int SERIES_WOMEN = 0x0002;           // 002
    /**
     * Equals MEN | WOMEN, which is what getSeriesBits sets for a mixed series; isSeries(x,
     * SERIES_MIXED) is true only when both gender bits are present.
     */
    public static final int SERIES_MIXED = 0x0003;           // 003
    /**
     * Only seriesToString tests this bit, and there it replaces all gender, age and height text;
     * getSeriesBits and toSeries neither set nor read it.
     */
    public static final int SERIES_OPEN = 0x0004;            // 004
    public static final int SERIES_A = 0x0008;               // 010
    public static final int SERIES_B = 0x0010;               // 020
    public static final int SERIES_C = 0x0020;               // 040
    public static final int SERIES_D = 0x0040;               // 100
    public static final int SERIES_SENIOR = 0x0080;          // 200
    public static final int SERIES_1 = 0x0100;               // 400
    public static final int SERIES_3 = 0x0200;               // 1000
    public static final int SERIES_PLATFORM = 0x0400;        // 2000
    public static final int SERIES_MASTERS = 0x0800;         // 4000

    /**
     * Category masks: gender is MEN | WOMEN, age group is A | B | C | D | SENIOR (0x08 to 0x80)
     * plus MASTERS (0x800), and height is 1 m | 3 m | platform; AND with one of them to isolate
     * that category.
     */
    public static final int SERIES_GENDER_BITS   = 0x0003;   // 3
    public static final int SERIES_AGEGROUP_BITS = 0x08f8;   // 4370
    public static final int SERIES_HEIGHT_BITS   = 0x0700;   // 3400

    /**
     * When set, bits 16 and up carry a ruleset-specific id rather than a masters age index.
     */
    public static final int SERIES_SPECIAL =       0x1000;

    // Masters age range index, stored in the upper 16 bits
    public static final int SERIES_MASTERS_20 =    0x10000;
    /**
     * Each constant is n << 16 with n from 1 (20-24) up to 17 (100+); seriesToString prints
     * masters_ages[n - 1], and n = 0 prints no range.
     */
    public static final int SERIES_MASTERS_25 =    0x20000;
    public static final int SERIES_MASTERS_30 =    0x30000;
    public static final int SERIES_MASTERS_35 =    0x40000;
    public static final int SERIES_MASTERS_40 =    0x50000;
    public static final int SERIES_MASTERS_45 =    0x60000;
    public static final int SERIES_MASTERS_50 =    0x70000;
    public static final int SERIES_MASTERS_55 =    0x80000;
    public static final int SERIES_MASTERS_60 =    0x90000;
    public static final int SERIES_MASTERS_65 =    0xa0000;
    public static final int SERIES_MASTERS_70 =    0xb0000;
    public static final int SERIES_MASTERS_75 =    0xc0000;
    public static final int SERIES_MASTERS_80 =    0xd0000;
    public static final int SERIES_MASTERS_85 =    0xe0000;
    public static final int SERIES_MASTERS_90 =    0xf0000;
    public static final int SERIES_MASTERS_95 =   0x100000;
    public static final int SERIES_MASTERS_100 =  0x110000;

    /**
     * Same test as isSeries(series, SERIES_SPECIAL).
     */
    public static boolean isSpecial(int series) {
        return (series & SERIES_SPECIAL) == SERIES_SPECIAL;
    }

    /**
     * True only when every bit of mask is set, so a two-bit mask such as SERIES_MIXED needs both
     * bits, and a mask of 0 always gives true.
     */
    public static boolean isSeries(final int series, final int mask) {
        return (series & mask) == mask;
    }

    /**
     * Seventeen labels indexed by masters index minus one, in the same order as SERIES_MASTERS_20
     * through SERIES_MASTERS_100.
     */
    private static final String[] masters_ages = { "20-24", "25-29", "30-34", "35-39", "40-44", "45-49", "50-54", "55-59", "60-64", "65-69", "70-74", "75-79", "80-84", "85-89", "90-94", "95-99", "100+" };

    /**
     * Each property goes through its own if/else chain that adds one flag; a value no branch
     * matches adds nothing, so that category stays zero.
     */
    public static int getSeriesBits(Series s) {
        int rv = 0;
        // A mixed series sets both gender bits rather than a separate flag.
        Series.Gender g = s.getGender();
        if (g == Series.Gender.MEN)  rv |= SERIES_MEN;
        else if (g == Series.Gender.WOMEN) rv |= SERIES_WOMEN;
        else if (g == Series.Gender.MIXED) rv |= SERIES_MEN | SERIES_WOMEN;
        Series.AgeGroup age = s.getAgeGroup();
        if (age == Series.AgeGroup.SENIOR) rv |= SERIES_SENIOR;
        else if (age == Series.AgeGroup.MASTERS) rv |= SERIES_MASTERS;
        else if (age == Series.AgeGroup.A) rv |= SERIES_A;
        else if (age == Series.AgeGroup.B) rv |= SERIES_B;
        else if (age == Series.AgeGroup.C) rv |= SERIES_C;
        else if (age == Series.AgeGroup.D) rv |= SERIES_D;
        Series.Height h = s.getHeight();
        if (h == Series.Height.ONE_METER) rv |= SERIES_1;
        else if (h == Series.Height.THREE_METERS) rv |= SERIES_3;
        else if (h == Series.Height.PLATFORM) rv |= SERIES_PLATFORM;
        if (s.isRulesetSpecific()) {
            rv |= SERIES_SPECIAL;
            // The id is shifted into bits 16 and up, for example id 3 gives 0x30000; toSeries
            // reads back only 16 bits, so ids must stay within 0..0xffff to come back intact.
            rv |= s.getRulesetSpecificId() << 16;
        }
        return rv;
    }

    /**
     * TEAM events return one fixed string whatever the bits. Other events build age-and-gender
     * text, then ", ", then the height, then a space and the synchro label for SYNCRO. Example:
     * MASTERS | MEN | 3 | MASTERS_40 gives index 5, so the masters word, " 40-44 ", the men word,
     * ", " and the 3 m word.
     */
    public static String seriesToString(int series, EventType type, Locale locale) {
        ResourceBundle strings = Raltavio.getStrings(locale);
        if (type == EventType.TEAM) {
            return strings.getString("series.team");
        }
        StringBuilder buf = new StringBuilder();
        if (SeriesBits.isSeries(series, SERIES_OPEN)) {
            buf.append(strings.getString("series.open"));
        } else {
            // MASTERS is tested before SENIOR, so if both bits are set the masters wording is
            // used.
            if (SeriesBits.isSeries(series, SERIES_MASTERS)) {
                // With SERIES_SPECIAL the upper bits hold a ruleset id, not an age index, so no
                // range is printed.
                if (SeriesBits.isSeries(series, SERIES_SPECIAL)) {
                    buf.append(strings.getString("series.masters")).append(' ');
                } else {
                    // The & 0xffff keeps just the 16-bit index even if >> carries in sign bits. An
                    // index above 17 drops the masters word entirely, and 0 prints it with no
                    // range.
                    int mindex = (series >> 16) & 0xffff;
                    if (mindex <= masters_ages.length) {
                        buf.append(strings.getString("series.masters")).append(' ');
                        if (mindex > 0) {
                            buf.append(masters_ages[mindex - 1]).append(' ');
                        }
                    }
                }
                // Gender text falls back to women whenever the men bit is missing, even when
                // neither gender bit is set; the senior and junior branches below follow the same
                // rule.
                if (SeriesBits.isSeries(series, SERIES_MEN) && SeriesBits.isSeries(series, SERIES_WOMEN)) {
                    buf.append(strings.getString("series.men_women"));
                } else if (SeriesBits.isSeries(series, SERIES_MEN)) {
                    buf.append(strings.getString("series.men"));
                } else {
                    buf.append(strings.getString("series.women"));
                }
            } else if (SeriesBits.isSeries(series, SERIES_SENIOR)) {
                if (SeriesBits.isSeries(series, SERIES_MEN) && SeriesBits.isSeries(series, SERIES_WOMEN)) {
                    buf.append(strings.getString("series.men_women"));
                } else if (SeriesBits.isSeries(series, SERIES_MEN)) {
                    buf.append(strings.getString("series.men"));
                } else {
                    buf.append(strings.getString("series.women"));
                }
            } else {
                // Junior groups get a literal letter prefix that is not looked up in the bundle;
                // with none of A to D set there is no prefix, but boys/girls wording is still
                // used.
                if (SeriesBits.isSeries(series, SERIES_A)) {
                    buf.append("A ");
                } else if (SeriesBits.isSeries(series, SERIES_B)) {
                    buf.append("B ");
                } else if (SeriesBits.isSeries(series, SERIES_C)) {
                    buf.append("C ");
                } else if (SeriesBits.isSeries(series, SERIES_D)) {
                    buf.append("D ");
                }
                if (SeriesBits.isSeries(series, SERIES_MEN) && SeriesBits.isSeries(series, SERIES_WOMEN)) {
                    buf.append(strings.getString("series.boys_girls"));
                } else if (SeriesBits.isSeries(series, SERIES_MEN)) {
                    buf.append(strings.getString("series.boys"));
                } else {
                    buf.append(strings.getString("series.girls"));
                }
            }
            // The separator is added before the height is tested, so a value with no height bit
            // ends in ", ".
            buf.append(", ");
            if (SeriesBits.isSeries(series, SERIES_1)) {
                buf.append(strings.getString("series.1m"));
            } else if (SeriesBits.isSeries(series, SERIES_3)) {
                buf.append(strings.getString("series.3m"));
            } else if (SeriesBits.isSeries(series, SERIES_PLATFORM)) {
                buf.append(strings.getString("series.platform"));
            }
        }
        if (type == EventType.SYNCRO) {
            buf.append(" ").append(strings.getString("series.syncro"));
        }
        return buf.toString();
    }

    /**
     * Writes the decoded properties onto the given series and returns that same object. Gender,
     * age group and height are left unchanged when none of their bits are set, and when several
     * bits of a category are set the earlier branch wins, e.g. SENIOR over MASTERS. The
     * ruleset-specific flag is always overwritten.
     */
    public static Series toSeries(int bits, Series series) {
        if (SeriesBits.isSeries(bits, SeriesBits.SERIES_MEN) && SeriesBits.isSeries(bits, SeriesBits.SERIES_WOMEN)) {
            series.setGender(Series.Gender.MIXED);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_MEN)) {
            series.setGender(Series.Gender.MEN);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_WOMEN)) {
            series.setGender(Series.Gender.WOMEN);
        }
        if (SeriesBits.isSeries(bits, SeriesBits.SERIES_SENIOR)) {
            series.setAgeGroup(Series.AgeGroup.SENIOR);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_MASTERS)) {
            series.setAgeGroup(Series.AgeGroup.MASTERS); // the Masters age range is not carried over
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_A)) {
            series.setAgeGroup(Series.AgeGroup.A);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_B)) {
            series.setAgeGroup(Series.AgeGroup.B);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_C)) {
            series.setAgeGroup(Series.AgeGroup.C);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_D)) {
            series.setAgeGroup(Series.AgeGroup.D);
        }
        if (SeriesBits.isSeries(bits, SeriesBits.SERIES_1)) {
            series.setHeight(Series.Height.ONE_METER);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_3)) {
            series.setHeight(Series.Height.THREE_METERS);
        } else if (SeriesBits.isSeries(bits, SeriesBits.SERIES_PLATFORM)) {
            series.setHeight(Series.Height.PLATFORM);
        }
        if (SeriesBits.isSeries(bits, SeriesBits.SERIES_SPECIAL)) {
            // Reads the same 16-bit field that getSeriesBits filled with the id; when SPECIAL is
            // clear the flag is reset with id 0.
            series.setRulesetSpecific(true, (bits >> 16) & 0xffff);
        } else {
            series.setRulesetSpecific(false, 0);
        }
        return series;
    }

}
