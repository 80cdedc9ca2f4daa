package raltavio.ruleset.ua2011;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Property;
import raltavio.competition.Result;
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
        return seriesList.keySet();
    }

    public boolean isSeriesSupported(Series series) {
        return seriesList.containsKey(series);
    }

    private SeriesSpec getSeriesSpec(Series series) {
        return seriesList.get(series);
    }

    @Override
    public String getCompetitionSystemName(Series series) {
        if (series.getSystemId() == 0) {
            return super.getCompetitionSystemName(series);
        } else {
            return cc.getString(CompetitionContext.StockString.SERIES_SYSTEM_TWO_PHASES);
        }
    }

    public Object getSeriesProperty(Series series, Event event, Ruleset.SeriesProperty prop) {
        SeriesSpec spec = getSeriesSpec(series);
        if (spec == null) {
            return null;
        }
        switch (prop) {
            case NUMBER_OF_DIVES:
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
                return spec.qualifyCount;
            case MIN_AGE:
                return spec.minAge;
            case MAX_AGE:
                return spec.maxAge;
            case DIVES_PER_ROUND:
                return 1;
            case DEFAULT_HEIGHT:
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
        return getSeriesSpec(event.getSeries()).requiredGroups;
    }

    protected Height finaGetMaxHeight(Event event) {
        return getSeriesSpec(event.getSeries()).maxHeight;
    }

    public Event[] startNextPhase(Event event) {
        SeriesSpec spec = getSeriesSpec(event.getSeries());
        if (spec != null && spec.getSystemId() == SeriesList.SYSTEM_TWO_PHASES && spec.getPhaseId() == 0) {
            TwoPhaseSystem system = new TwoPhaseSystem(cc);
            system.setCanUseDefaultDiveList(true);
            system.setDefaultDiveListOffset(spec.limitedDives);
            system.setDefaultDiveListCount(spec.unlimitedDives);
            Event newEvent = system.createFinal(event);
            if (newEvent != null) {
                return new Event[] { newEvent };
            }
        }
        return new Event[0];
    }

    public List<Property> getEventProperties(Event event) {
        SeriesSpec series = getSeriesSpec(event.getSeries());
        List<Property> rv = new ArrayList<Property>();
        if (series == null) {
            return rv;
        }
        Property p;
        if (series.minAge > 0) {
            p = new Property(PROP_MIN_AGE);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MIN_AGE));
            p.setValue(series.minAge);
            rv.add(p);
        }
        if (series.maxAge > 0) {
            p = new Property(PROP_MAX_AGE);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_AGE));
            p.setValue(series.maxAge);
            rv.add(p);
        }
        if (series.limitedDives > 0) {
            p = new Property(PROP_LIM_DIVES);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_LIMITED_DIVES));
            p.setValue(series.limitedDives);
            rv.add(p);
        }
        if (series.ddLimit != null) {
            p = new Property(PROP_DD_LIMIT);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_DD_LIMIT));
            p.setValue(new Result(series.ddLimit.getIntegralPart(),
                series.ddLimit.getFractionalPart() * 10));
            rv.add(p);
        }
        p = new Property(PROP_UNLIM_DIVES);
        p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_UNLIMITED_DIVES));
        p.setValue(series.unlimitedDives);
        rv.add(p);
        if (series.requiredGroups > 0) {
            p = new Property(PROP_REQ_GROUPS);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_REQUIRED_GROUPS));
            p.setValue(series.requiredGroups);
            rv.add(p);
        }
        if (series.maxHeight != null) {
            p = new Property(PROP_MAX_HEIGHT);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_HEIGHT));
            p.setValue(cc.getString(series.maxHeight.string));
            rv.add(p);
        }
        return rv;
    }
}
