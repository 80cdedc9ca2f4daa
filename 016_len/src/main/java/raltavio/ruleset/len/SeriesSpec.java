/*
 * Holds one series' identity and its limits. It is built from a comma-separated type spec (type,
 * gender, age group, height) plus a properties block. A missing numeric key becomes 0, and a
 * missing DD, height or text key becomes null. When no default height is given, one is derived
 * from the series height.
 */
package raltavio.ruleset.len;

import raltavio.competition.DD;
import raltavio.competition.Height;
import raltavio.competition.Series;

import java.io.Serializable;
import java.util.Properties;

/**
 * Specification for a single series.
 */
public class SeriesSpec implements Serializable {
    public final Series series;
    public final String nameKey;
    public final int unlimitedDiveCount;
    public final int limitedDiveCount;
    public final DD ddLimit;
    public final int requiredGroupCount;
    public final int minAge;
    public final int maxAge;
    public final Height maxHeight;
    public final Height defaultHeight;
    public final String validator;

    public SeriesSpec(String typeSpec, Properties properties) {
        // The -1 limit keeps empty trailing fields, so "NORMAL,,B," still gives four parts, with
        // gender and height left unset.
        String[] typeParts = typeSpec.split(",", -1);
        series = new Series(Series.Type.valueOf(typeParts[0]));
        if (!typeParts[1].isEmpty()) {
            series.setGender(Series.Gender.valueOf(typeParts[1]));
        }
        if (!typeParts[2].isEmpty()) {
            // The number after the eight-character "MASTERS:" prefix is passed on as an int;
            // "MASTERS:35" passes 35.
            if (typeParts[2].startsWith("MASTERS:")) {
                series.setAgeGroup(Series.AgeGroup.MASTERS);
                series.setRulesetSpecific(true, Integer.parseInt(typeParts[2].substring(8)));
            } else {
                series.setAgeGroup(Series.AgeGroup.valueOf(typeParts[2]));
            }
        }
        if (!typeParts[3].isEmpty()) {
            series.setHeight(Series.Height.valueOf(typeParts[3]));
        }

        nameKey = properties.getProperty("name");
        unlimitedDiveCount = parseInt(properties, "unlimited");
        limitedDiveCount = parseInt(properties, "limited");
        ddLimit = parseDD(properties, "ddLimit");
        requiredGroupCount = parseInt(properties, "requiredGroups");
        minAge = parseInt(properties, "minAge");
        maxAge = parseInt(properties, "maxAge");
        maxHeight = parseHeight(properties, "maxHeight");
        validator = properties.getProperty("validator");

        // An explicit defaultHeight wins. Otherwise 1 m and 3 m series map to those heights, and
        // platform uses maxHeight or else 10 m. Any other or missing series height leaves it null.
        Height defaultHeight = parseHeight(properties, "defaultHeight");
        if (defaultHeight == null && series.getHeight() != null) {
            switch(series.getHeight()) {
                case ONE_METER:
                    defaultHeight = Height.HEIGHT_1;
                    break;
                case THREE_METERS:
                    defaultHeight = Height.HEIGHT_3;
                    break;
                case PLATFORM:
                    if (maxHeight != null) {
                        defaultHeight = maxHeight;
                    } else {
                        defaultHeight = Height.HEIGHT_10;
                    }
                    break;
            }
        }
        this.defaultHeight = defaultHeight;
    }

    /**
     * An absent key gives 0, which LENRuleset reads as "not set" for ages and group counts; a
     * non-numeric value throws NumberFormatException.
     */
    private int parseInt(Properties p, String k) {
        String v = p.getProperty(k);
        if (v != null) {
            return Integer.parseInt(v);
        }
        return 0;
    }

    private DD parseDD(Properties p, String k) {
        String v = p.getProperty(k);
        if (v != null) {
            return DD.valueOf(v);
        }
        return null;
    }

    private Height parseHeight(Properties p, String k) {
        String v = p.getProperty(k);
        if (v != null) {
            return Height.parse(v);
        }
        return null;
    }

}
