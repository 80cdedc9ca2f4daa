/*
 * Builds the map of all series the UA rulesets support. Each series is stored as a SeriesSpec that
 * is both key and value, so a lookup with any equal Series returns the spec with its dive counts,
 * groups, DD limit, ages and height cap. For 1 m, 3 m and platform it adds senior series in a
 * one-phase and a two-phase system, the latter with a separate final spec. The same heights also
 * get A, B and C junior series. Synchronised senior series come for 3 m and platform only.
 */
package raltavio.ruleset.ua2011;

import raltavio.competition.DD;
import raltavio.competition.Height;
import raltavio.competition.Series;
import raltavio.competition.Series.AgeGroup;
import raltavio.competition.Series.Gender;
import raltavio.competition.Series.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * The series of the UA rulesets: FINA-style senior, synchro and junior series.
 * The 2011 and 2012 rulesets share the list.
 */
class SeriesList {
    /**
     * System id of the two-phase system; system 0 is the single-phase one.
     */
    static final int SYSTEM_TWO_PHASES = 1;

    private static final Series.Height[] HEIGHTS = {
        Series.Height.ONE_METER, Series.Height.THREE_METERS, Series.Height.PLATFORM
    };

    static Map<Series, SeriesSpec> createSeriesList(int year) {
        final Map<Series, SeriesSpec> seriesMap = new HashMap<Series, SeriesSpec>();

        for (Series.Height height : HEIGHTS) {
            boolean platform = height == Series.Height.PLATFORM;
            // senior: men 6 dives, women 5, from different groups; one phase or preliminary and final
            addSenior(seriesMap, Gender.MEN, height, 6, platform ? 6 : 5);
            addSenior(seriesMap, Gender.WOMEN, height, 5, 5);
            // juniors: limited dives under a DD limit, then unlimited dives
            DD ddLimit = height == Series.Height.ONE_METER ? new DD(9, 0)
                    : (platform ? new DD(7, 6) : new DD(9, 5));
            // Platform juniors get four limited dives, springboard juniors five.
            int limited = platform ? 4 : 5;
            addJunior(seriesMap, AgeGroup.A, Gender.MEN, height, limited, 5, ddLimit, 16, 18, null);
            addJunior(seriesMap, AgeGroup.A, Gender.WOMEN, height, limited, 4, ddLimit, 16, 18, null);
            addJunior(seriesMap, AgeGroup.B, Gender.MEN, height, limited, 4, ddLimit, 14, 15, null);
            addJunior(seriesMap, AgeGroup.B, Gender.WOMEN, height, limited, 3, ddLimit, 14, 15, null);
            // Only age group C on platform gets a height cap.
            addJunior(seriesMap, AgeGroup.C, Gender.MEN, height, limited, 2, ddLimit, 12, 13,
                    platform ? Height.HEIGHT_7 : null);
            addJunior(seriesMap, AgeGroup.C, Gender.WOMEN, height, limited, 2, ddLimit, 12, 13,
                    platform ? Height.HEIGHT_7 : null);
        }

        // synchro: men 6 rounds, women 5
        for (Series.Height height : new Series.Height[] { Series.Height.THREE_METERS, Series.Height.PLATFORM }) {
            for (Gender gender : new Gender[] { Gender.MEN, Gender.WOMEN }) {
                SeriesSpec spec = new SeriesSpec(Type.SYNCRO);
                spec.setAgeGroup(AgeGroup.SENIOR);
                spec.setGender(gender);
                spec.setHeight(height);
                spec.unlimitedDives = gender == Gender.MEN ? 6 : 5;
                spec.requiredGroups = 5;
                seriesMap.put(spec, spec);
            }
        }
        return seriesMap;
    }

    private static void addSenior(Map<Series, SeriesSpec> seriesMap, Gender gender,
            Series.Height height, int dives, int groups) {
        // Covers system 0 and SYSTEM_TWO_PHASES, so each call puts three specs: the single-phase
        // one, the two-phase one at phase 0, and its final copy.
        for (int system = 0; system <= SYSTEM_TWO_PHASES; system++) {
            SeriesSpec spec = new SeriesSpec(Type.NORMAL);
            spec.setAgeGroup(AgeGroup.SENIOR);
            spec.setGender(gender);
            spec.setHeight(height);
            spec.setSystemId(system);
            spec.unlimitedDives = dives;
            spec.requiredGroups = groups;
            seriesMap.put(spec, spec);
            if (system == SYSTEM_TWO_PHASES) {
                // Set after the put; the map holds this same object, so the stored spec gets the
                // value too.
                spec.qualifyCount = 12;
                // The copy takes the dive, group, DD, age and height values but not qualifyCount,
                // which stays 0 in the final spec.
                SeriesSpec finalSpec = new SeriesSpec(spec, 0xffff);
                seriesMap.put(finalSpec, finalSpec);
            }
        }
    }

    private static void addJunior(Map<Series, SeriesSpec> seriesMap, AgeGroup ageGroup, Gender gender,
            Series.Height height, int limited, int unlimited, DD ddLimit, int minAge, int maxAge,
            Height maxHeight) {
        SeriesSpec spec = new SeriesSpec(Type.NORMAL);
        spec.setAgeGroup(ageGroup);
        spec.setGender(gender);
        spec.setHeight(height);
        spec.limitedDives = limited;
        spec.unlimitedDives = unlimited;
        spec.ddLimit = ddLimit;
        spec.minAge = minAge;
        spec.maxAge = maxAge;
        // Null except for age group C on platform, which getSeriesProperty uses as the default
        // height.
        spec.maxHeight = maxHeight;
        seriesMap.put(spec, spec);
    }
}
