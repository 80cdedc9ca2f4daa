/*
 * Answers the core's questions for the UA rulesets from a series map built by SeriesList. It
 * covers which series exist and per-series properties such as dive counts, DD limit, ages and
 * default height. It also gives the required-group and height-cap hooks of the FINA-2009 base
 * class, the step from a two-phase preliminary to its final, and the properties shown for an
 * event. Each lookup goes through the SeriesSpec stored under an equal Series.
 */
package raltavio.ruleset.ua2011;

import raltavio.competition.CompetitionContext;
import raltavio.competition.CompetitionContext.StockString;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Property;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.fina.AbstractFINA2009Ruleset;
import raltavio.competition.util.TwoPhaseSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Ukrainian ruleset: FINA-2009 scoring and dive lists over the series of {@link SeriesList}.
 */
public class UA2011Ruleset extends AbstractFINA2009Ruleset {

    /**
     * Ids of the properties built in getEventProperties; they key the values the context later
     * gives back.
     */
    static final int PROP_UNLIM_DIVES = 1;
    static final int PROP_LIM_DIVES = 2;
    static final int PROP_DD_LIMIT = 3;
    static final int PROP_MIN_AGE = 4;
    static final int PROP_MAX_AGE = 5;
    static final int PROP_REQ_GROUPS = 6;
    static final int PROP_MAX_HEIGHT = 7;

    private final CompetitionContext cc;
    private final Map<Series, SeriesSpec> seriesList;

    UA2011Ruleset(CompetitionContext cc, Map<Series, SeriesSpec> seriesList) {
        this.cc = cc;
        this.seriesList = seriesList;
    }

    protected CompetitionContext getCompetitionContext() {
        return cc;
    }

    public Collection<Series> getSeriesList() {
        // A live view of the map's keys, not a copy.
        return seriesList.keySet();
    }

    public boolean isSeriesSupported(Series series) {
        return seriesList.containsKey(series);
    }

    private SeriesSpec getSeriesSpec(Series series) {
        // Null for a series not in the map; getSeriesProperty, startNextPhase and
        // getEventProperties check for that, while the two fina hooks below expect a supported
        // series.
        return seriesList.get(series);
    }

    @Override
    public String getCompetitionSystemName(Series series) {
        // Any non-zero system id is named as the two-phase system; SeriesList makes only systems 0
        // and 1.
        if (series.getSystemId() == 0) {
            return super.getCompetitionSystemName(series);
        } else {
            return cc.getString(StockString.SERIES_SYSTEM_TWO_PHASES);
        }
    }

    public Object getSeriesProperty(Series series, Event event, Ruleset.SeriesProperty prop) {
        SeriesSpec spec = getSeriesSpec(series);
        if (spec == null) {
            return null;
        }
        switch (prop) {
            case NUMBER_OF_DIVES:
                // E.g. a junior A men's 1 m series gives 5 limited plus 5 unlimited, 10 dives;
                // seniors have no limited dives, so their count is the unlimited count.
                return spec.limitedDives + spec.unlimitedDives;
            case NUMBER_OF_UNLIMITED_DIVES:
                return spec.unlimitedDives;
            case NUMBER_OF_LIMITED_DIVES:
                return spec.limitedDives;
            case LIMITED_DIVES:
                return new Ruleset.LimitedDives(spec.limitedDives);
            case DD_LIMIT:
                return spec.ddLimit;
            case NUMBER_OF_QUALIFYING_DIVERS:
                // Only the two-phase spec at phase 0 has a non-zero value (12); its final copy and
                // all other series give 0.
                return spec.qualifyCount;
            case MIN_AGE:
                return spec.minAge;
            case MAX_AGE:
                return spec.maxAge;
            case DIVES_PER_ROUND:
                return 1;
            case DEFAULT_HEIGHT:
                // 1 m and 3 m map to those heights; platform series use their height cap if set,
                // so junior C platform defaults to HEIGHT_7 and others to HEIGHT_10.
                if (spec.getHeight() == Series.Height.ONE_METER) {
                    return Height.HEIGHT_1;
                } else if (spec.getHeight() == Series.Height.THREE_METERS) {
                    return Height.HEIGHT_3;
                } else if (spec.maxHeight != null) {
                    return spec.maxHeight;
                } else {
                    return Height.HEIGHT_10;
                }
            case SIMPLE_RESULTS:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    protected int finaGetNumberOfRequiredGroups(Event event) {
        // Senior and synchronised specs set this; junior specs leave it at 0.
        return getSeriesSpec(event.getSeries()).requiredGroups;
    }

    protected Height finaGetMaxHeight(Event event) {
        return getSeriesSpec(event.getSeries()).maxHeight;
    }

    public Event[] startNextPhase(Event event) {
        SeriesSpec spec = getSeriesSpec(event.getSeries());
        // Only phase 0 of a two-phase series moves on; finals, single-phase and unknown series get
        // an empty array.
        if (spec != null && spec.getSystemId() == SeriesList.SYSTEM_TWO_PHASES && spec.getPhaseId() == 0) {
            TwoPhaseSystem system = new TwoPhaseSystem(cc);
            system.setCanUseDefaultDiveList(true);
            // The final may reuse the diver's list by skipping the limited dives and taking the
            // unlimited ones; seniors have no limited dives, so their offset is 0.
            system.setDefaultDiveListOffset(spec.limitedDives);
            system.setDefaultDiveListCount(spec.unlimitedDives);
            Event newEvent = system.createFinal(event);
            if (newEvent != null) {
                return new Event[] { newEvent };
            }
        }
        // Also reached when createFinal returns null.
        return new Event[0];
    }

    public List<Property> getEventProperties(Event event) {
        SeriesSpec spec = getSeriesSpec(event.getSeries());
        List<Property> rv = new ArrayList<Property>();
        if (spec != null) {
            // Zero values become null and are left out, so senior series show no age or
            // limited-dive properties; the unlimited count is added for every supported series.
            addProperty(rv, PROP_MIN_AGE, StockString.PROPERTY_MIN_AGE, spec.minAge > 0 ? spec.minAge : null);
            addProperty(rv, PROP_MAX_AGE, StockString.PROPERTY_MAX_AGE, spec.maxAge > 0 ? spec.maxAge : null);
            addProperty(rv, PROP_LIM_DIVES, StockString.PROPERTY_NUMBER_OF_LIMITED_DIVES,
                    spec.limitedDives > 0 ? spec.limitedDives : null);
            addProperty(rv, PROP_DD_LIMIT, StockString.PROPERTY_DD_LIMIT,
                    spec.ddLimit != null ? spec.ddLimit.toString(cc.getLocale()) : null);
            addProperty(rv, PROP_UNLIM_DIVES, StockString.PROPERTY_NUMBER_OF_UNLIMITED_DIVES, spec.unlimitedDives);
            addProperty(rv, PROP_REQ_GROUPS, StockString.PROPERTY_NUMBER_OF_REQUIRED_GROUPS,
                    spec.requiredGroups > 0 ? spec.requiredGroups : null);
            addProperty(rv, PROP_MAX_HEIGHT, StockString.PROPERTY_MAX_HEIGHT,
                    spec.maxHeight != null ? cc.getString(spec.maxHeight.string) : null);
        }
        return rv;
    }

    /** Adds a read-only property of the value, unless the value is null. */
    private void addProperty(List<Property> rv, int id, StockString name, Object value) {
        if (value != null) {
            Property p = new Property(id);
            p.setName(cc.getString(name));
            p.setValue(value);
            rv.add(p);
        }
    }
}
