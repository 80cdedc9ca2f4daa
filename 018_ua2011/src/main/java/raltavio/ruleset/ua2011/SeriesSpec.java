package raltavio.ruleset.ua2011;

import raltavio.competition.DD;
import raltavio.competition.Series;

/**
 * Series of the UA rulesets with its parameters; stored as its own key in the series list.
 */
public class SeriesSpec extends Series {
    /**
     * Fields left at 0 or null count as not set; getEventProperties omits them.
     */
    int limitedDives;
    int unlimitedDives;
    int requiredGroups;
    DD ddLimit;
    raltavio.competition.Height maxHeight;
    int minAge, maxAge;
    int qualifyCount;

    SeriesSpec(Type type) {
        super(type);
    }

    /**
     * Copies every field except qualifyCount, which stays 0.
     */
    SeriesSpec(SeriesSpec other, int phaseId) {
        super(other);
        setPhaseId(phaseId);
        limitedDives = other.limitedDives;
        unlimitedDives = other.unlimitedDives;
        requiredGroups = other.requiredGroups;
        ddLimit = other.ddLimit;
        maxHeight = other.maxHeight;
        minAge = other.minAge;
        maxAge = other.maxAge;
    }
}
