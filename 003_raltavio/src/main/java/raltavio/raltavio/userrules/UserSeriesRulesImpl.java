/*
 * Answers SeriesRules queries from the user-defined Series entries of a UserRuleset, matching each
 * event's format by event type, series id, system and phase. Matches are memoized per EventFormat.
 * When no entry matches, most queries fall back to a shared placeholder series named "?" and
 * return its defaults rather than failing. Scoring and judge checks wrap the event and dive in
 * EventImpl, DiveImpl or SyncroDiveImpl adapters, call FINA2013 helpers, and convert the results
 * back into raltavio's packed integer forms. Phase progression configures a two- or three-phase
 * system object from the series fields and asks it to create the next phase.
 */
package raltavio.raltavio.userrules;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.Award;
import raltavio.competition.AwardSum;
import raltavio.competition.DD;
import raltavio.competition.Result;
import raltavio.competition.fina.FINA2013;
import raltavio.competition.util.AbstractSystem;
import raltavio.competition.util.ThreePhaseSystem;
import raltavio.competition.util.ThreePhaseTwoSemifinalSystem;
import raltavio.competition.util.TwoPhaseSystem;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.Property;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.SeriesBits;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.compapi.CompetitionContextImpl;
import raltavio.raltavio.compapi.DiveImpl;
import raltavio.raltavio.compapi.EventImpl;
import raltavio.raltavio.compapi.SyncroDiveImpl;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class UserSeriesRulesImpl implements SeriesRules {

    /**
     * Receives warnings about unmatched formats, unknown phase or system codes, and DD limits that
     * cannot be parsed; none of these warnings stops the caller.
     */
    private static final Logger LOG = Logger.getLogger(UserSeriesRulesImpl.class.getName());

    /**
     * Event property ids; result classes get ids from EVENT_PROP_RESULT_CLASS1 upward, one per
     * class in list order, so the third class gets 1002.
     */
    private static final int EVENT_PROP_NQUALIFY = 1;
    private static final int EVENT_PROP_MIN_AGE = 2;
    private static final int EVENT_PROP_MAX_AGE = 3;
    private static final int EVENT_PROP_DD_LIMIT = 4;
    private static final int EVENT_PROP_N_UNLIM = 5;
    private static final int EVENT_PROP_N_LIM = 6;
    private static final int EVENT_PROP_N_ROUNDS = 7;
    private static final int EVENT_PROP_RESULT_CLASS1 = 1000;
    /**
     * Diver property ids; per-round DD bonus values live at DIVER_PROP_DD_BONUS1 plus the
     * zero-based round index, so round 0 uses 100 and round 3 uses 103.
     */
    private static final int DIVER_PROP_DD_BONUS_SUM = 1;
    private static final int DIVER_PROP_DD_BONUS1 = 100;

    /**
     * Shared fallback returned by findSeriesOrDummy; only its name is set here, and every other
     * field keeps whatever Series' no-arg constructor leaves, which is where the fallback defaults
     * come from.
     */
    private static final Series DUMMY_SERIES = new Series();

    static {
        DUMMY_SERIES.name = "?";
    }

    /**
     * Supplies the series list and the Ruleset exposed by getRuleset.
     */
    protected final UserRuleset ruleset;
    /**
     * Source of localized strings, the locale, and the event, diver and dive controllers used to
     * read stored property values.
     */
    private final CompetitionCtrl cc;
    /**
     * Keys are compared with EventFormat's equals and hashCode; entries are never removed here, so
     * a format that has already matched keeps its series even if the ruleset list changes later.
     */
    private final Map<EventFormat, Series> seriesCache = new HashMap<>();

    public UserSeriesRulesImpl(UserRuleset ruleset, CompetitionCtrl cc) {
        this.ruleset = ruleset;
        this.cc = cc;
    }

    @Override
    public Ruleset getRuleset() {
        return ruleset.getRuleset();
    }

    /**
     * Takes the first list entry whose event type, id, system and phase all equal the format's;
     * list order therefore decides between duplicates.
     */
    private Series findSeries(EventFormat format) {
        Series s = seriesCache.get(format);
        if (s == null) {
            for (Series s2 : ruleset.getSeriesList()) {
                if (s2.isEventType(format.eventType)
                        && s2.id == format.series
                        && s2.system == format.type
                        && s2.phase == format.phase) {
                    s = s2;
                    break;
                }
            }
            // A miss is stored as null, but get also returns null for an absent key, so unmatched
            // formats are scanned again and warned about on every call.
            seriesCache.put(format, s);
        }
        if (s == null) {
            LOG.warning(format + ": unrecognized series");
        }
        return s;
    }

    /**
     * Lets callers read fields without null checks; an unknown format then behaves like a series
     * with default values and the name "?".
     */
    private Series findSeriesOrDummy(EventFormat format) {
        Series s = findSeries(format);
        if (s == null) {
            return DUMMY_SERIES;
        }
        return s;
    }

    @Override
    public List<SeriesSpec> getSeriesList() {
        List<SeriesSpec> rv = new ArrayList<>();
        Set<Integer> addedIds = new HashSet<>();
        for (Series s : ruleset.getSeriesList()) {
            // HashSet.add returns false for an id already seen, which drops later duplicates.
            if (s.phase == 0 && addedIds.add(s.id)) {
                rv.add(new SeriesSpec(s.getEventType(), s.id, s.name));
            }
        }
        return rv;
    }

    @Override
    public boolean isSeriesKnown(EventFormat format) {
        return findSeries(format) != null;
    }

    @Override
    public String getSeriesName(EventFormat format) {
        Series s = findSeries(format);
        if (s != null) {
            return s.name;
        } else {
            return "?";
        }
    }

    @Override
    public String getSeriesName(Event event) {
        return getSeriesName(event.getEventFormat());
    }

    @Override
    public String getPhaseName(EventFormat format) {
        // System 0 is the single-phase type, so its events get an empty phase name whatever their
        // phase code.
        if (format.type == 0) {
            return "";
        }
        switch (format.phase) {
            case 0:
                return cc.getString("rules.phase.preliminary");
            case 2:
                return cc.getString("rules.phase.semifinal");
            case 3:
                return cc.getString("rules.phase.semifinal_a");
            case 4:
                return cc.getString("rules.phase.semifinal_b");
            case EventFormat.PHASE_FINAL:
                return cc.getString("rules.phase.final");
            default:
                LOG.warning(format.phase + ": unrecognized phase");
                return "?";
        }
    }

    @Override
    public String getPhaseName(Event event) {
        return getPhaseName(event.getEventFormat());
    }

    @Override
    public String getPhaseGroupName(Event event, Integer groupId) {
        if (groupId == null || groupId == 0) {
            return "";
        } else if (groupId == 1) {
            return cc.getString("rules.phase.semifinal");
        }
        return "?";
    }

    @Override
    public String getTypeName(Event event) {
        switch (event.getEventFormat().type) {
            case 0:
                return cc.getString("rules.comp_type.single");
            case 1:
                return cc.getString("rules.comp_type.two");
            case 2:
                return cc.getString("rules.comp_type.three");
            case 3:
                return cc.getString("rules.comp_type.three_2");
            default:
                LOG.warning(event.getEventFormat().type + ": unrecognized system");
                return "?";
        }
    }

    @Override
    public List<TypeSpec> getSeriesTypes(Event event) {
        Set<Integer> types = new HashSet<>();
        int series = event.getSeries();
        for (Series s : ruleset.getSeriesList()) {
            if (series == s.id) {
                types.add(s.system);
            }
        }
        List<TypeSpec> rv = new ArrayList<>(types.size());
        // Results follow the set's iteration order, not the ruleset list order; unknown codes are
        // left out and warned about.
        for (Integer t : types) {
            switch (t) {
                case 0:
                    rv.add(new TypeSpec(t, cc.getString("rules.comp_type.single")));
                    break;
                case 1:
                    rv.add(new TypeSpec(t, cc.getString("rules.comp_type.two")));
                    break;
                case 2:
                    rv.add(new TypeSpec(t, cc.getString("rules.comp_type.three")));
                    break;
                case 3:
                    rv.add(new TypeSpec(t, cc.getString("rules.comp_type.three_2")));
                    break;
                default:
                    LOG.warning(t + ": unrecognized system");
                    break;
            }
        }
        return rv;
    }

    @Override
    public List<PhaseSpec> getSeriesPhases(Event event) {
        switch (event.getCupType()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Arrays.asList(new PhaseSpec[]{
                    new PhaseSpec(0, cc.getString("rules.phase.preliminary"), 0),
                    new PhaseSpec(EventFormat.PHASE_FINAL, cc.getString("rules.phase.final"), 0)
                });
            case 2:
                return Arrays.asList(new PhaseSpec[]{
                    new PhaseSpec(0, cc.getString("rules.phase.preliminary"), 0),
                    new PhaseSpec(2, cc.getString("rules.phase.semifinal"), 0),
                    new PhaseSpec(EventFormat.PHASE_FINAL, cc.getString("rules.phase.final"), 0)
                });
            case 3:
                return Arrays.asList(new PhaseSpec[]{
                    new PhaseSpec(0, cc.getString("rules.phase.preliminary"), 0),
                    new PhaseSpec(3, cc.getString("rules.phase.semifinal_a"), 1),
                    new PhaseSpec(4, cc.getString("rules.phase.semifinal_b"), 1),
                    new PhaseSpec(EventFormat.PHASE_FINAL, cc.getString("rules.phase.final"), 0)
                });
            default:
                LOG.warning(event.getCupType() + ": unrecognized system");
                return Collections.emptyList();
        }
    }

    @Override
    public List<Property> getEventProperties(Event event) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        ArrayList<Property> rv = new ArrayList<>();
        if (s.minAge != null) {
            rv.add(new Property(
                    cc.getString("rules.prop.min_age"),
                    EVENT_PROP_MIN_AGE,
                    Property.Type.INTEGER.value,
                    cc.getString("rules.prop.min_age.desc"),
                    2,
                    s.minAge));
        }
        if (s.maxAge != null) {
            rv.add(new Property(
                    cc.getString("rules.prop.max_age"),
                    EVENT_PROP_MAX_AGE,
                    Property.Type.INTEGER.value,
                    cc.getString("rules.prop.max_age.desc"),
                    2,
                    s.maxAge));
        }
        // The unlimited and limited counts and the DD limit are offered only when the series
        // defines a limit and at least one limited dive; otherwise a single total-dive-count
        // property is shown.
        if (s.limitedDives != null && s.limitedDives.limit != null && s.limitedDives.dives != null && s.limitedDives.dives.length > 0) {
            rv.add(new Property(
                    cc.getString("rules.prop.nulim"),
                    EVENT_PROP_N_UNLIM,
                    Property.Type.INTEGER.value,
                    cc.getString("rules.prop.nulim.desc"),
                    2,
                    getSeriesUnlimited(event)));
            rv.add(new Property(
                    cc.getString("rules.prop.nlim"),
                    EVENT_PROP_N_LIM,
                    Property.Type.INTEGER.value,
                    cc.getString("rules.prop.nlim.desc"),
                    2,
                    getSeriesLimited(event)));
            rv.add(new Property(
                    cc.getString("rules.prop.dd_limit"),
                    EVENT_PROP_DD_LIMIT,
                    Property.Type.STRING.value,
                    cc.getString("rules.prop.dd_limit.desc"),
                    2,
                    ResultNum.toString(ResultNum.valueOf(s.limitedDives.limit), cc.getLocale())));
        } else {
            rv.add(new Property(
                    cc.getString("rules.prop.ndives"),
                    EVENT_PROP_MAX_AGE,
                    Property.Type.INTEGER.value,
                    cc.getString("rules.prop.ndives.desc"),
                    2,
                    s.rounds));
        }
        // Qualifier counts matter only when there is a later phase; a stored value wins, then the
        // series default, then 0.
        if (event.isPhased() && !event.isFinal()) {
            Integer v = (Integer) cc.getEventCtrl().getPropertyValue(event, EVENT_PROP_NQUALIFY);
            if (v == null) {
                v = s.nqualify;
                if (v == null) {
                    v = 0;
                }
            }
            Property p = new Property(
                    cc.getString("rules.prop.nqualify"),
                    EVENT_PROP_NQUALIFY,
                    Property.Type.INTEGER.value,
                    cc.getString("rules.prop.nqualify.desc"),
                    7,
                    v);
            rv.add(p);
        }
        if (s.hasResultClasses()) {
            int rcn = 0;
            String propNameFormat = cc.getString("rules.prop.resultClass");
            // Thresholds are offered in list order, which is also the order getResultClass tests
            // them in.
            for (Series.ResultClass rc : s.resultClasses) {
                Property p = new Property(
                        String.format(propNameFormat, rc.name),
                        EVENT_PROP_RESULT_CLASS1 + rcn,
                        Property.Type.NUMBER.value,
                        null,
                        2,
                        ResultNum.valueOf(rc.getResult()));
                rv.add(p);
                rcn++;
            }
        }
        return rv;
    }

    @Override
    public Object getEventProperty(Event event, int id) {
        return null;
    }

    @Override
    public List<Property> getDiverProperties(Event event, Diver diver) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (!s.isDDBonus()) {
            return Collections.emptyList();
        }
        List<Property> rv = new ArrayList<>();
        String propNameFormat = cc.getString("rules.prop.ddBonus");
        for (int i = 0; i < s.rounds; i++) {
            Integer v = (Integer) cc.getDiverCtrl().getPropertyValue(diver, DIVER_PROP_DD_BONUS1 + i);
            // An unset bonus is shown as 0, but it is still stored as absent, which calculateDD
            // treats as no bonus.
            if (v == null) {
                v = 0;
            }
            Property p = new Property(
                    String.format(propNameFormat, i + 1),
                    DIVER_PROP_DD_BONUS1 + i,
                    Property.Type.NUMBER.value,
                    null,
                    23,
                    v);
            rv.add(p);
        }
        rv.add(new Property(
                cc.getString("rules.prop.ddBonusSum"),
                DIVER_PROP_DD_BONUS_SUM,
                Property.Type.NUMBER.value,
                null,
                34,
                0));
        return rv;
    }

    @Override
    public Object getDiverProperty(Event event, Diver diver, int id) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (id == DIVER_PROP_DD_BONUS_SUM) {
            int sum = 0;
            for (int i = 0; i < s.rounds; i++) {
                Integer v = (Integer) cc.getDiverCtrl().getPropertyValue(diver, DIVER_PROP_DD_BONUS1 + i);
                if (v != null) {
                    sum = ResultNum.add(sum, v);
                }
            }
            return sum;
        } else {
            return null;
        }
    }

    @Override
    public int[] calculateEffectiveJudges(Event event, Dive dive) {
        EventImpl event2 = new EventImpl(event);
        DiveImpl dive2;
        if (event.isSyncro()) {
            dive2 = new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive));
        } else {
            dive2 = new DiveImpl(dive);
        }
        Award[] awards = FINA2013.calculateEffectiveAwards(event2, dive2);
        int[] rv = new int[awards.length];
        for (int i = 0; i < awards.length; i++) {
            rv[i] = raltavio.raltavio.Award.valueOf(awards[i]);
        }
        return rv;
    }

    @Override
    public String getDiveString(Event event, Dive dive, int which) {
        DiveDescr dd;
        if (which == 0) {
            dd = dive.getDiveDescr();
        } else {
            dd = cc.getDiveCtrl().getSyncroDive(dive).getDiveDescr();
        }
        if (dd.isInvalid()) {
            return null;
        }
        if (dd.isStandard()) {
            return dd.toString();
        }
        Series s = findSeriesOrDummy(event.getEventFormat());
        Series.Dive.toId(dd);
        if (s.dives != null) {
            for (Series.Dive d : s.dives) {
                if (d.isDive(dd)) {
                    return d.dive;
                }
            }
        }
        return null;
    }

    @Override
    public String getDiveLongString(Event event, Dive dive, int which) {
        DiveDescr dd;
        if (which == 0) {
            dd = dive.getDiveDescr();
        } else {
            dd = cc.getDiveCtrl().getSyncroDive(dive).getDiveDescr();
        }
        if (dd.isInvalid()) {
            return null;
        }
        if (dd.isStandard()) {
            return dd.toLongString(cc.getLocale());
        }
        Series s = findSeriesOrDummy(event.getEventFormat());
        Series.Dive.toId(dd);
        if (s.dives != null) {
            for (Series.Dive d : s.dives) {
                if (d.isDive(dd)) {
                    if (d.name != null) {
                        return d.name;
                    } else {
                        DiveDescr dd2 = new DiveDescr(d.dive, false);
                        if (dd2.isInvalid()) {
                            return d.dive;
                        }
                        return dd2.toLongString(cc.getLocale());
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getSeriesRounds(Event event) {
        return getSeriesRounds(event.getEventFormat());
    }

    @Override
    public int getSeriesRounds(EventFormat format) {
        return findSeriesOrDummy(format).rounds;
    }

    @Override
    public int getSeriesDivesPerRound(Event event) {
        return 1;
    }

    @Override
    public int getSeriesUnlimited(Event event) {
        return getSeriesUnlimited(event.getEventFormat());
    }

    @Override
    public int getSeriesLimited(Event event) {
        return getSeriesLimited(event.getEventFormat());
    }

    @Override
    public int getSeriesUnlimited(EventFormat format) {
        Series s = findSeriesOrDummy(format);
        if (s.rounds >= s.getLimitedDiveCount()) {
            return s.rounds - s.getLimitedDiveCount();
        } else {
            return s.rounds;
        }
    }

    @Override
    public int getSeriesLimited(EventFormat format) {
        Series s = findSeriesOrDummy(format);
        if (s.rounds >= s.getLimitedDiveCount()) {
            return s.getLimitedDiveCount();
        } else {
            return 0;
        }
    }

    @Override
    public int getSeriesDDLimit(Event event) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (s.limitedDives != null) {
            int n;
            try {
                n = ResultNum.valueOf(s.limitedDives.limit);
            } catch (IllegalArgumentException ex) {
                LOG.warning(s.limitedDives.limit + ": invalid DD limit");
                return 0;
            }
            // Keeps the low 16 bits and moves the upper part, divided by 10, down to bit 8; for
            // example, a value with 2 in the low bits and 80 above gives 2 | (8 << 8) = 2050.
            return (n & 0xffff) | (((n >> 16) / 10) << 8);
        }
        return 0;
    }

    @Override
    public int getSeriesQualify(Event event) {
        Integer v = (Integer) cc.getEventCtrl().getPropertyValue(event, EVENT_PROP_NQUALIFY);
        if (v != null) {
            return v;
        } else {
            return 0;
        }
    }

    @Override
    public int getSeriesMinAge(Event event) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (s.minAge != null) {
            return s.minAge;
        }
        return 0;
    }

    @Override
    public int getSeriesMaxAge(Event event) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (s.maxAge != null) {
            return s.maxAge;
        }
        return 0;
    }

    @Override
    public int getSeriesPrintOrder(Event event) {
        return 0;
    }

    @Override
    public int getSeriesLimitedMask(Event event) {
        return getSeriesLimitedMask(event.getEventFormat());
    }

    @Override
    public int getSeriesLimitedMask(EventFormat series) {
        Series s = findSeriesOrDummy(series);
        if (s.limitedDives != null) {
            int rv = 0;
            for (int dn : s.limitedDives.dives) {
                rv |= 1 << dn;
            }
            return rv;
        } else {
            return 0;
        }
    }

    @Override
    public DiveHeight getSeriesHeight(Event event) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (SeriesBits.isSeries(s.id, 1024)) {
            if (s.maxHeight != null) {
                return DiveHeight.parse(s.maxHeight);
            } else if (s.minHeight != null) {
                return DiveHeight.parse(s.minHeight);
            } else {
                return DiveHeight.HEIGHT_10;
            }
        } else if (SeriesBits.isSeries(s.id, 512)) {
            return DiveHeight.HEIGHT_3;
        } else if (SeriesBits.isSeries(s.id, 256)) {
            return DiveHeight.HEIGHT_1;
        } else {
            return null;
        }
    }

    @Override
    public DiveDescr parseDiveString(Event event, Dive dive, String str) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (str != null && s.dives != null) {
            String str2 = str.toLowerCase();
            for (Series.Dive d : s.dives) {
                if (str2.equals(d.dive.toLowerCase())) {
                    return d.toDiveDescr();
                }
            }
        }

        return new DiveDescr(str);
    }

    @Override
    public String getResultClass(Event event, Diver diver) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (s.hasResultClasses()) {
            int result = diver.getResult();
            if (result == -1) {
                return null;
            }
            raltavio.competition.Result result2 = ResultNum.toResult(result);
            raltavio.competition.Result lastrc = null;
            for (Series.ResultClass rc : s.resultClasses) {
                lastrc = rc.getResult();
                if (result2.compareTo(lastrc) >= 0) {
                    return rc.name;
                }
            }
            // Below every threshold, the result is given as a percentage of the last threshold,
            // rounded half up. Example: a result of 45.30 gives 453000 and a threshold of 50.00
            // gives 5000; 453000 / 5000 is 90 remainder 3000, and 3000 is at least 2500, so the
            // text is "91%".
            int result3 = result2.getIntegralPart() * 10000 + result2.getFractionalPart() * 100;
            int limit = lastrc.getIntegralPart() * 100 + lastrc.getFractionalPart();
            int perc = result3 / limit;
            if (result3 % limit >= (limit >> 1)) {
                perc++;
            }
            return perc + "%";
        } else {
            return null;
        }
    }

    @Override
    public String getDiveListName(Event event, int dlType) {
        if (dlType == EventFormat.PHASE_FINAL) {
            return cc.getString("rules.phase.final");
        } else if (dlType == 2) {
            return cc.getString("rules.phase.semifinal");
        } else {
            return null;
        }
    }

    @Override
    public List<DiveListType> getDiveListTypes(Event event) {
        if (!event.isFinal() && event.isPhased()) {
            int system = event.getCupType();
            if (system == 1) {
                return Collections.singletonList(new DiveListType(EventFormat.PHASE_FINAL, cc.getString("rules.phase.final")));
            } else if (system == 2 || system == 3) {
                if (event.isPreliminary()) {
                    return Arrays.asList(new DiveListType[]{
                        new DiveListType(2, cc.getString("rules.phase.semifinal")),
                        new DiveListType(EventFormat.PHASE_FINAL, cc.getString("rules.phase.final"))
                    });
                } else {
                    return Collections.singletonList(new DiveListType(EventFormat.PHASE_FINAL, cc.getString("rules.phase.final")));
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public boolean hasSimpleResults(Event event) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        if (s.simpleResults != null) {
            return s.simpleResults;
        }
        return false;
    }

    /**
     * Returns null for an invalid dive, a dive with no height, a non-standard dive not defined in
     * the series, or a height the switch does not list; non-standard DDs come from the series'
     * per-height strings.
     */
    private DD calculateDD(Series s, DiveDescr dive) {
        DiveHeight height = dive.height;
        if (dive.isInvalid() || height == null) {
            return null;
        } else if (dive.isStandard()) {
            // When FINA2013 has no DD for the dive at this height, series matching bit 1024 retry
            // 1 m and 3 m dives at 5 m; for every other case the retry uses the same height.
            DD dd = FINA2013.calculateDD(dive.toDiveNumber(), height.apiType);
            if (dd == null) {
                // try to use the nearest available height
                if (SeriesBits.isSeries(s.id, 1024)) {
                    if (height == DiveHeight.HEIGHT_1) {
                        height = DiveHeight.HEIGHT_5;
                    } else if (height == DiveHeight.HEIGHT_3) {
                        height = DiveHeight.HEIGHT_5;
                    }
                }
                dd = FINA2013.calculateDD(dive.toDiveNumber(), height.apiType);
            }
            return dd;
        } else {
            if (s.dives != null) {
                for (Series.Dive d : s.dives) {
                    if (d.isDive(dive)) {
                        switch (height) {
                            case HEIGHT_1:
                                return DD.valueOf(d.dd1);
                            case HEIGHT_3:
                                return DD.valueOf(d.dd3);
                            case HEIGHT_5:
                                return DD.valueOf(d.dd5);
                            case HEIGHT_7:
                                return DD.valueOf(d.dd7);
                            case HEIGHT_10:
                                return DD.valueOf(d.dd10);
                            case HEIGHT_12:
                                return DD.valueOf(d.dd12);
                            case HEIGHT_15:
                                return DD.valueOf(d.dd15);
                            case HEIGHT_20:
                                return DD.valueOf(d.dd20);
                            case HEIGHT_27:
                                return DD.valueOf(d.dd27);
                            default:
                                return null;
                        }
                    }
                }

            }
            return null;
        }
    }

    @Override
    public void calculateDD(Event event, Dive dive, int[] rv) {
        Series s = findSeriesOrDummy(event.getEventFormat());
        // The diver is found through the dive's dive list because the per-round bonus is stored on
        // the diver.
        Diver diver = cc.getDiveCtrl().getDiver(cc.getDiveCtrl().getDiveList(dive));
        DD dd;
        if (event.isSyncro()) {
            DD dd1 = calculateDD(s, dive.getDiveDescr());
            DD dd2 = calculateDD(s, cc.getDiveCtrl().getSyncroDive(dive).getDiveDescr());
            rv[1] = raltavio.raltavio.DD.valueOf(dd1);
            rv[2] = raltavio.raltavio.DD.valueOf(dd2);
            dd = FINA2013.combineSynchroDD(dd1, dd2);
        } else {
            dd = calculateDD(s, dive.getDiveDescr());
        }

        if (dd != null) {

            // The fixed DD is applied before the bonus, so a bonus is added on top of 2.0 rather
            // than on top of the official DD.
            if (s.dd20Count != null && s.dd20Count > 0 && dive.getNumber() < s.dd20Count) {
                // the first dd20Count dives use a fixed DD of 2.0 instead of the dive's official DD
                dd = new DD(2, 0);
            }

            if (s.isDDBonus()) {
                // The dive number is used as the round index for the bonus property; an unset
                // bonus changes nothing.
                Integer bonus = (Integer) cc.getDiverCtrl().getPropertyValue(diver, DIVER_PROP_DD_BONUS1 + dive.getNumber());
                if (bonus != null) {
                    raltavio.competition.Result r = ResultNum.toResult(bonus);
                    // The fractional part is divided by 10 with integer division, so a fraction of
                    // 35 becomes 3 in the DD.
                    DD bonusDD = new DD(r.getIntegralPart(), r.getFractionalPart() / 10);
                    dd = dd.add(bonusDD);
                }
            }
        }
        rv[0] = raltavio.raltavio.DD.valueOf(dd);
    }

    @Override
    public void calculateDive(Event event, Dive dive, int[] rv) {
        EventImpl event2 = new EventImpl(event);
        DiveImpl dive2;
        if (event.isSyncro()) {
            dive2 = new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive));
        } else {
            dive2 = new DiveImpl(dive);
        }
        Result sum;
        Award[] effectiveAwards = FINA2013.calculateEffectiveAwards(event2, dive2);
        int judgeCount = cc.getEventCtrl().getJudgeCountA(event);
        // With one judge, MULTIPLY mode adds the single award three times, so a 7.0 counts as
        // 21.0; any other mode, null included, counts it once.
        if (judgeCount == 1) {
            Series s = findSeriesOrDummy(event.getEventFormat());
            AwardSum summer = new AwardSum();

            if (s.oneJudgeMode == Series.OneJudgeMode.MULTIPLY) {
                summer.add(effectiveAwards[0]);
                summer.add(effectiveAwards[0]);
                summer.add(effectiveAwards[0]);
            } else {
                summer.add(effectiveAwards[0]);
            }
            sum = summer.toResult(false);
        } else {
            boolean sumAllFor3;
            // Only three-judge panels read threeJudgesSumAll, which defaults to true; every other
            // panel size always passes true.
            if (judgeCount == 3) {
                Series s = findSeriesOrDummy(event.getEventFormat());
                sumAllFor3 = (s.threeJudgesSumAll != null) ? s.threeJudgesSumAll : true;
            } else {
                sumAllFor3 = true;
            }
            sum = FINA2013.calculateSum(event2, effectiveAwards, judgeCount, sumAllFor3);
        }
        Result result = sum.multiply(dive2.getDD());
        rv[0] = sum.getIntegralPart() | (sum.getFractionalPart() << 8);
        rv[1] = result.getIntegralPart() | (result.getFractionalPart() << 16);
    }

    @Override
    public CheckResult checkDiver(Event event, Diver diver) {
        return new DiveListValidator(cc, event, diver, findSeriesOrDummy(event.getEventFormat())).validateDiveList();
    }

    @Override
    public CheckResult checkDiveList(Event event, Diver diver, DiveList diveList) {
        return new CheckResult(DiverStatus.OK);
    }

    @Override
    public List<DiveListDive> getDiveList(Event event) {
        Series s = findSeries(event.getEventFormat());
        if (s != null && s.defaultDives != null) {
            List<DiveListDive> rv = new ArrayList<>();
            for (Series.DefaultDive dd : s.defaultDives) {
                rv.add(new DiveListDive(0, dd.pos, dd.dive, dd.height, null));
                if (event.isSyncro()) {
                    rv.add(new DiveListDive(1, dd.pos, dd.dive, dd.height, null));

                }
            }
            return rv;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void setEventProperty(Event event, int propId) {

    }

    @Override
    public void setDiverProperty(Event event, Diver diver, int propId) {
        int dn = propId - DIVER_PROP_DD_BONUS1;
        if (dn < 0 || dn > 10) {
            return;
        }
        Dive dive = cc.getDiveCtrl().getDive(diver, dn);
        cc.getDiveCtrl().recalculate(dive, event, diver);
    }

    /**
     * Copies the series options into the system and returns the same object, keeping its concrete
     * type for further setup.
     */
    private <T extends AbstractSystem> T setupSystem(Series s, T system) {

        if (s.carryResult != null) {
            system.setCarryResult(s.carryResult);
        }

        if (s.copyDivesCount != null && s.copyDivesCount > 0) {
            system.setCanUseDefaultDiveList(true);
            system.setDefaultDiveListCount(s.copyDivesCount);
            system.setDefaultDiveListOffset(s.copyDivesOffset);
        } else {
            system.setCanUseDefaultDiveList(false);
        }

        // This check runs last, so a true copyDivesFromPrel turns the default dive list off even
        // when copyDivesCount has just enabled it.
        if (s.copyDivesFromPrel != null) {
            system.setCanUsePreliminaryDiveList(s.copyDivesFromPrel);
            if (system.getCanUsePreliminaryDiveList()) {
                system.setCanUseDefaultDiveList(false);
            }
        }
        return system;
    }

    @Override
    public boolean nextPhase(Event event) {
        if (!cc.getEventCtrl().isDone(event)) {
            return false;
        }
        Series s = findSeries(event.getEventFormat());
        if (s == null) {
            return false;
        }
        CompetitionContextImpl cc2 = new CompetitionContextImpl(cc, cc.getEntityManager());
        EventImpl event2 = new EventImpl(event);
        // System 1 goes from preliminary straight to the final, system 2 creates a semifinal from
        // a preliminary and a final otherwise, and system 3 creates semifinals A and B, phases 3
        // and 4, from phase 0 and a final otherwise.
        if (s.system == 1) {
            TwoPhaseSystem system = setupSystem(s, new TwoPhaseSystem(cc2));
            system.setFinalDiveListId(EventFormat.PHASE_FINAL);
            return system.createFinal(event2) != null;
        } else if (s.system == 2) {
            ThreePhaseSystem system = setupSystem(s, new ThreePhaseSystem(cc2, 2));
            system.setSemifinalDiveListId(2);
            system.setFinalDiveListId(EventFormat.PHASE_FINAL);
            if (s.isPreliminary()) {
                return system.createSemifinal(event2) != null;
            } else {
                return system.createFinal(event2) != null;
            }
        } else if (s.system == 3) {
            ThreePhaseTwoSemifinalSystem system = setupSystem(s, new ThreePhaseTwoSemifinalSystem(cc2, 3, 4));
            system.setSemifinalDiveListId(2);
            system.setFinalDiveListId(EventFormat.PHASE_FINAL);
            if (s.phase == 0) {
                return system.createSemifinals(event2) != null;
            } else {
                return system.createFinal(event2) != null;
            }
        }
        return false;
    }

    @Override
    public boolean checkJudges(Event event) {
        EventImpl event2 = new EventImpl(event);
        boolean panelled = cc.getEventCtrl().isPanelled(event);
        int jcount = cc.getEventCtrl().getJudgeCountA(event);
        if (jcount == 1 && !panelled) {
            Series s = findSeries(event.getEventFormat());
            if (s == null) {
                return false;
            }
            return s.oneJudgeMode != null;
        } else {
            return FINA2013.checkJudges(event2, panelled, jcount, panelled ? cc.getEventCtrl().getJudgeCountB(event) : 0);
        }
    }

    @Override
    public int getDiverDifference(Event event, Diver diver1, Diver toDiver) {
        Dive nextDive = cc.getDiverCtrl().getNextDive(diver1, event);
        if (nextDive == null) {
            return 0xff;
        }

        return raltavio.raltavio.Award.valueOf(AbstractRuleset.difference(
                ResultNum.toResult(toDiver.getResult()),
                ResultNum.toResult(diver1.getResult()),
                raltavio.raltavio.DD.toDD(nextDive.getDd())));
    }

    @Override
    public int[] analyseSyncroResults(Event event, Dive dive) {
        EventImpl event2 = new EventImpl(event);
        DiveImpl dive2;
        if (event.isSyncro()) {
            dive2 = new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive));
        } else {
            dive2 = new DiveImpl(dive);
        }
        Award[] awards = FINA2013.calculateEffectiveAwards(event2, dive2);
        Result[] results = FINA2013.calculateSynchroResults(event2, awards,
                cc.getEventCtrl().getJudgeCountA(event), dive2.getDD());
        int[] rv = new int[results.length];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = ResultNum.valueOf(results[i]);
        }
        return rv;
    }

    @Override
    public int calculateAwardResult(Event event, int dd, int award) {
        return ResultNum.valueOf(AbstractRuleset.awardToResult(
                raltavio.raltavio.Award.toAward(award),
                raltavio.raltavio.DD.toDD(dd)
        ));
    }

    @Override
    public int calculateTechnicalAwardResult(Event event, int dd, int award) {
        return ResultNum.valueOf(AbstractRuleset.awardToResult(
                raltavio.raltavio.Award.toAward(award),
                raltavio.raltavio.DD.toDD(dd)
        ));
    }

    @Override
    public int calculateSyncroAwardResult(Event event, int dd, int award) {
        return ResultNum.valueOf(AbstractRuleset.awardToResult(
                raltavio.raltavio.Award.toAward(award),
                raltavio.raltavio.DD.toDD(dd)
        ));
    }

    @Override
    public boolean isPhaseResultSignificant(EventFormat format, int phase) {
        Series s = findSeries(format);
        if (s == null) {
            return false;
        }
        if (s.carryResult != null) {
            return s.carryResult;
        } else {
            return false;
        }
    }

    @Override
    public int getDiveListTypeOfPhase(EventFormat series, int phase) {
        if (phase == 0) {
            return 0;
        } else if (phase == EventFormat.PHASE_FINAL) {
            return EventFormat.PHASE_FINAL;
        } else if (phase == 2) {
            return 2;
        } else if (phase == 3) {
            return 2;
        } else if (phase == 4) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public String getResultsLinkId(Event event) {
        Series s = findSeries(event.getEventFormat());
        if (s == null) {
            return null;
        }
        return s.resultsLinkId;
    }

}
