/*
 * Implements a FINA-based ruleset whose series, limits and validators are driven entirely by a map
 * of SeriesSpec entries. A series absent from the map is treated as unsupported: it yields no
 * event properties and null series properties, and its divers pass. checkDiver picks a validator
 * from the spec, runs it over the diver's dives, then applies age and gender checks. Localized
 * text comes from the package Resources bundle, using the competition context's locale.
 */
package raltavio.ruleset.len;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.CompetitionContext;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Participant;
import raltavio.competition.Property;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.fina.AbstractFINARuleset;
import raltavio.competition.fina.FINA;
import raltavio.competition.fina.FINA2013;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Series information is read from .slst resource
 */
public class LENRuleset extends AbstractFINARuleset {
    /**
     * The context supplies locale, participants, dives and stored event property values; the map
     * is used for lookups only.
     */
    protected final CompetitionContext cc;
    protected final Map<Series,SeriesSpec> seriesMap;

    public LENRuleset(CompetitionContext cc,
        Map<Series,SeriesSpec> seriesMap, FINA finaVersion)
    {
        super(finaVersion);
        this.cc = cc;
        this.seriesMap = seriesMap;
    }

    protected CompetitionContext getCompetitionContext() {
        return cc;
    }

    protected String getString(String key) {
        return Resources.getText(key, cc.getLocale());
    }

    public Collection<Series> getSeriesList() {
        return seriesMap.keySet();
    }

    public boolean isSeriesSupported(Series series) {
        return seriesMap.containsKey(series);
    }

    /**
     * Prefers the spec's localized name key and otherwise falls back to the base naming.
     */
    @Override
    public String getSeriesName(Series series) {
        SeriesSpec ss = seriesMap.get(series);
        if (ss != null && ss.nameKey != null) {
            return getString(ss.nameKey);
        }
        return super.getSeriesName(series);
    }    

    public int getCompetitionPhaseGroupId(Series series) {
        return 0;
    }

    public String getCompetitionPhaseGroupName(Series series, int groupId) {
        return null;
    }

    /**
     * Numeric property ids used in the Property objects returned by getEventProperties. The
     * 3-judge id is also used to read the stored value back from the context.
     */
    private static final int EVENT_PROP_DD_LIMIT = 1;
    private static final int EVENT_PROP_LIMITED_COUNT = 2;
    private static final int EVENT_PROP_UNLIMITED_COUNT = 3;
    private static final int EVENT_PROP_3JUDGE_MODE = 4;
    private static final int EVENT_PROP_MIN_AGE = 5;
    private static final int EVENT_PROP_MAX_AGE = 6;
    private static final int EVENT_PROP_MAX_HEIGHT = 7;
    private static final int EVENT_PROP_DIVE_COUNT = 8;
    private static final int EVENT_PROP_QUALIFY_COUNT = 9;
    private static final int EVENT_PROP_REQ_GROUPS_COUNT = 10;

    static final int DIVER_PROP_DD20 = 100;

    /**
     * Builds the property list shown for an event. Ages appear only when positive, because
     * SeriesSpec stores an absent age as 0. The limited count and DD limit appear only when a DD
     * limit is set.
     */
    public List<Property> getEventProperties(Event event) {
        List<Property> result = new ArrayList<>();
        SeriesSpec ss = seriesMap.get(event.getSeries());
        if (ss == null) {
            // unknown series
            return result;
        }

        if (ss.minAge > 0) {
            Property p = new Property(EVENT_PROP_MIN_AGE);
            p.setValue(ss.minAge);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MIN_AGE));
            result.add(p);
        }

        if (ss.maxAge > 0) {
            Property p = new Property(EVENT_PROP_MAX_AGE);
            p.setValue(ss.maxAge);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_AGE));
            result.add(p);
        }

        if (ss.ddLimit != null) {
            Property p = new Property(EVENT_PROP_LIMITED_COUNT);
            p.setValue(ss.limitedDiveCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_LIMITED_DIVES));
            result.add(p);
            p = new Property(EVENT_PROP_DD_LIMIT);
            p.setValue(ss.ddLimit.toString(cc.getLocale()));
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_DD_LIMIT));
            result.add(p);
        }

        // Normal non-masters series label the count as unlimited dives; synchro, masters and other
        // types show the same number as plain dive count.
        if (ss.series.getType() == Series.Type.NORMAL &&
            ss.series.getAgeGroup() != Series.AgeGroup.MASTERS)
        {
            Property p = new Property(EVENT_PROP_UNLIMITED_COUNT);
            p.setValue(ss.unlimitedDiveCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_UNLIMITED_DIVES));
            result.add(p);
        } else {
            Property p = new Property(EVENT_PROP_DIVE_COUNT);
            p.setValue(ss.unlimitedDiveCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_DIVES));
            result.add(p);
        }

        if (ss.requiredGroupCount > 0) {
            Property p = new Property(EVENT_PROP_REQ_GROUPS_COUNT);
            p.setValue(ss.requiredGroupCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_REQUIRED_GROUPS));
            result.add(p);
        }

        if (ss.maxHeight != null) {
            Property p = new Property(EVENT_PROP_MAX_HEIGHT);
            p.setValue(ss.maxHeight.toString(cc.getLocale()));
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_HEIGHT));
            result.add(p);
        }

        // 3-judge mode is non-syncro only property
        if (!event.isSyncro()) {
            // The stored value is cast to Boolean. When nothing is stored yet, 3-judge mode
            // defaults to TRUE, and the property is marked editable so the user can change it.
            Boolean force3judgeMode = (Boolean) cc.getPropertyValue(event,
                EVENT_PROP_3JUDGE_MODE);
            if (force3judgeMode == null) {
                force3judgeMode = Boolean.TRUE;
            }
            Property p = new Property(EVENT_PROP_3JUDGE_MODE);
            p.setValue(force3judgeMode);
            p.setEditable(true);
            p.setName(getString("3judgemode"));
            p.setDescription(getString("3judgemode.description"));
            result.add(p);
        }
        return result;
    }

    /**
     * Answers series queries from the spec. An unknown series gives null for every property, and
     * unlisted property kinds also return null.
     */
    public Object getSeriesProperty(Series series, Event event, Ruleset.SeriesProperty prop) {
        SeriesSpec ss = seriesMap.get(series);
        if (ss == null) {
            return null;
        }
        switch (prop) {
            case DD_LIMIT:
                return ss.ddLimit;
            case DEFAULT_HEIGHT:
                return ss.defaultHeight;
            case DIVES_PER_ROUND:
                return 1; // single dive
            case LIMITED_DIVES:
                return new Ruleset.LimitedDives(ss.limitedDiveCount);
            case MAX_AGE:
                if (ss.maxAge > 0) {
                    return ss.maxAge;
                }
                return null;
            case MIN_AGE:
                if (ss.minAge > 0) {
                    return ss.minAge;
                }
                return null;
            case NUMBER_OF_DIVES:
                // The total is limited plus unlimited; for example, 4 limited and 5 unlimited give
                // 9 dives.
                return ss.limitedDiveCount + ss.unlimitedDiveCount;
            case NUMBER_OF_LIMITED_DIVES:
                return ss.limitedDiveCount;
            case NUMBER_OF_UNLIMITED_DIVES:
                return ss.unlimitedDiveCount;
            case NUMBER_OF_QUALIFYING_DIVERS:
                return 0;
            case PHASE_RESULT_SIGNIFICANT:
                return false;
            // Packs five digits, most significant first, so that sorting the numbers groups series
            // by age group, then type, height, gender and phase.
            case PRINT_SORT_ORDER:
            {
                // sort key digits: age group, type, height, gender, phase
                int gender = series.getGender() == Series.Gender.MEN ? 1 : 0;
                // 0 for senior, 1-4 for other age groups
                Series.AgeGroup ageGroup = series.getAgeGroup();
                int age;
                // A null age group counts as senior. Masters and any group other than A, B and C
                // fall to 4.
                if (ageGroup == null || ageGroup == Series.AgeGroup.SENIOR) {
                    age = 0;
                } else if (ageGroup == Series.AgeGroup.A) {
                    age = 1;
                } else if (ageGroup == Series.AgeGroup.B) {
                    age = 2;
                } else if (ageGroup == Series.AgeGroup.C) {
                    age = 3;
                } else {
                    age = 4;
                }
                Series.Height height = series.getHeight();
                int h;
                // A null height sorts as platform; 1 m and any other non-3 m height get 2.
                if (height == null || height == Series.Height.PLATFORM) {
                    h = 0;
                } else if (height == Series.Height.THREE_METERS) {
                    h = 1;
                } else {
                    h = 2;
                }
                // 0=normal, 1=syncro, 2=other
                int type;
                if (series.getType() == Series.Type.NORMAL) {
                    type = 0;
                } else if (series.getType() == Series.Type.SYNCRO) {
                    type = 1;
                } else {
                    type = 2;
                }
                // Phase 65535 maps to 0. Phase 0 with a nonzero system id maps to 2, and every
                // other case maps to 1.
                int phase = series.getPhaseId();
                if (phase == 65535) {
                    phase = 0;
                } else if (phase == 0 && series.getSystemId() != 0) {
                    phase = 2;
                } else {
                    phase = 1;
                }
                // Example: a B-group synchro 3 m men series with phase 0 and a nonzero system id
                // gives 2*10000 + 1*1000 + 1*100 + 1*10 + 2 = 21112.
                return age * 10000 + type * 1000 + h * 100 + gender * 10 + phase;
            }
            case SIMPLE_RESULTS:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /**
     * Jump2016DiveListValidator calls this through its ruleset reference; the age calculation
     * itself is the base one.
     */
    @Override
    public int getAge(Event event, Participant p) {
        return super.getAge(event, p);
    }

    /**
     * The only named validator accepted is "jump2016", and any other name throws. Without a name,
     * normal series get the FINA2013 validator with all spec limits, and synchro series get one
     * without limited dives or DD limit. Other types get null, meaning no dive-list check.
     */
    protected AbstractRuleset.DiveValidator createDiveValidator(Event event, Diver diver, SeriesSpec ss) {
        if (ss.validator != null) {
            if ("jump2016".equals(ss.validator)) {
                return new Jump2016DiveListValidator(ss, this, diver, event);
            } else {
                throw new IllegalStateException("validator " + ss.validator);
            }
        } else if (ss.series.getType() == Series.Type.NORMAL) {
            return new FINA2013.DiveValidator(ss.limitedDiveCount, ss.unlimitedDiveCount,
                ss.requiredGroupCount, ss.ddLimit, ss.series.getHeight(),
                null, ss.maxHeight);
        } else if (ss.series.getType() == Series.Type.SYNCRO) {
            return new FINA2013.SyncroDiveValidator(ss.unlimitedDiveCount,
                ss.requiredGroupCount, ss.series.getHeight(), null, ss.maxHeight);
        } else {
            return null;
        }
    }

    /**
     * Checks one diver. The expected list length is limited plus unlimited dives. Age and then
     * gender are checked only while the result is still OK, so the first failure found is the one
     * returned.
     */
    public Ruleset.DiverCheckResult checkDiver(Event event, Diver diver) {
        SeriesSpec ss = seriesMap.get(event.getSeries());
        if (ss == null) {
            return Ruleset.DiverCheckResult.OK;
        }
        AbstractRuleset.DiveValidator validator = createDiveValidator(event, diver, ss);
        Ruleset.DiverCheckResult rv;
        if (validator == null) {
            rv = Ruleset.DiverCheckResult.OK;
        } else {
            rv = checkDiveList(cc.getDives(event, diver), ss.limitedDiveCount +
            ss.unlimitedDiveCount, validator);
        }
        if (rv.isOK() && !isAgeValid(event, diver)) {
            rv = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_AGE);
        }
        if (rv.isOK() && !isGenderValid(event, diver)) {
            rv = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_GENDER);
        }
        return rv;
    }

    /**
     * Tells the base ruleset which event property id holds the 3-judge flag set up in
     * getEventProperties.
     */
    protected Integer getSumAllThreeJudgesProp() {
        return EVENT_PROP_3JUDGE_MODE;
    }
}
