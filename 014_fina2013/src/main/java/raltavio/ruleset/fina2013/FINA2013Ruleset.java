/*
 * Turns a table of per-series specs into the answers a competition engine asks of a ruleset: names
 * for series, systems and phases, event and diver properties, series settings, dive-list
 * validation and creation of the next phase. Lookups go through seriesMap keyed by Series, and a
 * series with no spec gets an empty list, null or OK rather than an error. Editable values
 * (qualifier count, three-judge mode, per-dive DD flags) are saved in the CompetitionContext and
 * read back by property id, so getEventProperties, getSeriesProperty, calculateDD and
 * diverPropertyValueChanged must agree on those ids. Phase ids from SeriesSpec.Phase and the
 * SYSTEM_ constants together drive phase naming, dive-list choice and startNextPhase.
 */
package raltavio.ruleset.fina2013;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.CompetitionContext;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Property;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.fina.AbstractFINARuleset;
import raltavio.competition.fina.FINA;
import raltavio.competition.fina.FINA2013;
import raltavio.competition.fina.FINA2015;
import raltavio.competition.util.ThreePhaseSystem;
import raltavio.competition.util.ThreePhaseTwoSemifinalSystem;
import raltavio.competition.util.TwoPhaseSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Holds one CompetitionContext and a spec map; the FINA instance handed to super is what
 * isFINAVersion(2015) in createDiveValidator tests.
 */
public class FINA2013Ruleset extends AbstractFINARuleset {
    /**
     * System ids as returned by Series.getSystemId(); 0 means a single phase, as
     * getCompetitionSystemName shows, and each other value selects a phase flow in startNextPhase
     * and getAlternativeDiveListIdentifiers.
     */
    static final int SYSTEM_TWO_PHASES = 1;
    static final int SYSTEM_THREE_PHASES = 2;
    static final int SYSTEM_THREE_PHASES_2 = 3;

    /**
     * Event property ids; the editable qualifier count and three-judge flag are saved in the
     * context under these numbers, so a saved value is only found again under the same number.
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

    /**
     * Base id for per-dive DD flags: dive position n uses id 100 + n, n from 0 to 5, and
     * diverPropertyValueChanged subtracts this base to get the position back, so ids 100 to 105
     * must not be reused.
     */
    static final int DIVER_PROP_DD20 = 100;

    protected final CompetitionContext cc;
    /**
     * The factories pass one cached map to every instance they create, so this class only reads
     * it.
     */
    protected final Map<Series, SeriesSpec> seriesMap;

    /**
     * Uses the FINA instance for 2013.
     */
    public FINA2013Ruleset(CompetitionContext cc, Map<Series, SeriesSpec> seriesMap) {
        this(cc, seriesMap, FINA.Factory.getInstance(2013));
    }

    public FINA2013Ruleset(CompetitionContext cc, Map<Series, SeriesSpec> seriesMap, FINA finaVersion) {
        super(finaVersion);
        this.cc = cc;
        this.seriesMap = seriesMap;
    }

    /**
     * Reads ruleset-specific text from the strings bundle for the context's locale; a missing key
     * throws MissingResourceException.
     */
    protected String getString(String key) {
        return ResourceBundle.getBundle("raltavio.ruleset.fina2013.strings", cc.getLocale()).getString(key);
    }

    protected CompetitionContext getCompetitionContext() {
        return cc;
    }

    public Collection<Series> getSeriesList() {
        return seriesMap.keySet();
    }

    public boolean isSeriesSupported(Series series) {
        return seriesMap.containsKey(series);
    }

    @Override
    public String getSeriesName(Series series) {
        // Team series are named from this ruleset's bundle: a null age group gives
        // "junior_teamevent", any other age group "teamevent"; all other types use the inherited
        // name.
        if (series.getType() == Series.Type.TEAM) {
            if (series.getAgeGroup() == null) {
                return getString("junior_teamevent");
            } else {
                return getString("teamevent");
            }
        } else {
            return super.getSeriesName(series);
        }
    }

    @Override
    public String getCompetitionSystemName(Series series) {
        final int sid = series.getSystemId();
        // System id 0 and the three SYSTEM_ constants map to stock strings; any other id falls
        // back to the inherited name.
        if (sid == 0) {
            return cc.getString(CompetitionContext.StockString.SERIES_SYSTEM_ONE_PHASE);
        } else if (sid == SYSTEM_TWO_PHASES) {
            return cc.getString(CompetitionContext.StockString.SERIES_SYSTEM_TWO_PHASES);
        } else if (sid == SYSTEM_THREE_PHASES) {
            return cc.getString(CompetitionContext.StockString.SERIES_SYSTEM_THREE_PHASES);
        } else if (sid == SYSTEM_THREE_PHASES_2) {
            return cc.getString(CompetitionContext.StockString.SERIES_SYSTEM_THREE_PHASES_TWO_SEMIFINALS);
        } else {
            return super.getCompetitionSystemName(series);
        }
    }

    public String getCompetitionPhaseName(Series series) {
        // A single-phase series (system 0) has no phase to name, so it returns null.
        if (series.getSystemId() == 0) {
            return null;
        }
        final int pid = series.getPhaseId();
        if (pid == SeriesSpec.Phase.FIRST.phaseId) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_PRELIMINARY);
        } else if (pid == SeriesSpec.Phase.SEMIFINAL.phaseId) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL);
        } else if (pid == SeriesSpec.Phase.SEMIFINAL_A.phaseId) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL_A);
        } else if (pid == SeriesSpec.Phase.SEMIFINAL_B.phaseId) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL_B);
        } else if (pid == SeriesSpec.Phase.FINAL.phaseId) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_FINAL);
        } else {
            return super.getCompetitionSystemName(series);
        }
    }

    public int getCompetitionPhaseGroupId(Series series) {
        // Semifinal A and B both return group 1 so they are shown together; every other phase is
        // group 0, which getCompetitionPhaseGroupName leaves unnamed.
        if (series.getPhaseId() == SeriesSpec.Phase.SEMIFINAL_A.phaseId) {
            return 1;
        } else if (series.getPhaseId() == SeriesSpec.Phase.SEMIFINAL_B.phaseId) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getCompetitionPhaseGroupName(Series series, int groupId) {
        // Only group 1, the paired semifinals, has a name.
        if (groupId == 1) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL);
        } else {
            return null;
        }
    }

    public List<Property> getEventProperties(Event event) {
        // Builds the displayed list in a fixed order, adding an entry only where the spec defines
        // it: ages above 0, the limited-dive pair when ddLimit is set, one dive count, required
        // groups above 0, max height, then the two editable entries.
        List<Property> rv = new ArrayList<>();
        SeriesSpec ss = seriesMap.get(event.getSeries());
        if (ss == null) {
            return rv;
        }
        if (ss.minAge > 0) {
            Property p = new Property(EVENT_PROP_MIN_AGE);
            p.setValue(ss.minAge);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MIN_AGE));
            rv.add(p);
        }
        if (ss.maxAge > 0) {
            Property p = new Property(EVENT_PROP_MAX_AGE);
            p.setValue(ss.maxAge);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_AGE));
            rv.add(p);
        }
        // Limited dives
        if (ss.ddLimit != null) {
            Property p = new Property(EVENT_PROP_LIMITED_COUNT);
            p.setValue(ss.limitedDiveCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_LIMITED_DIVES));
            rv.add(p);

            // The DD limit is shown as locale-formatted text rather than as the DD object.
            p = new Property(EVENT_PROP_DD_LIMIT);
            p.setValue(ss.ddLimit.toString(cc.getLocale()));
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_DD_LIMIT));
            rv.add(p);
        }
        // Normal non-masters series label the count as unlimited dives; synchro, team and masters
        // series show the same unlimitedDiveCount labelled as the number of dives.
        if (ss.series.getType() == Series.Type.NORMAL && ss.series.getAgeGroup() != Series.AgeGroup.MASTERS) {
            Property p = new Property(EVENT_PROP_UNLIMITED_COUNT);
            p.setValue(ss.unlimitedDiveCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_UNLIMITED_DIVES));
            rv.add(p);
        } else {
            Property p = new Property(EVENT_PROP_DIVE_COUNT);
            p.setValue(ss.unlimitedDiveCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_DIVES));
            rv.add(p);
        }
        if (ss.requiredGroupCount > 0) {
            Property p = new Property(EVENT_PROP_REQ_GROUPS_COUNT);
            p.setValue(ss.requiredGroupCount);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_REQUIRED_GROUPS));
            rv.add(p);
        }
        if (ss.maxHeight != null) {
            Property p = new Property(EVENT_PROP_MAX_HEIGHT);
            p.setValue(ss.maxHeight.toString(cc.getLocale()));
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_HEIGHT));
            rv.add(p);
        }

        // A qualifier count saved for this event overrides the spec default: a spec of 12 with a
        // saved 18 shows 18, with nothing saved it shows 12; a spec count of 0 hides the entry.
        if (ss.qualifyCount > 0) {
            Integer qualCount = (Integer) cc.getPropertyValue(event, EVENT_PROP_QUALIFY_COUNT);
            if (qualCount == null) {
                qualCount = ss.qualifyCount;
            }

            Property p = new Property(EVENT_PROP_QUALIFY_COUNT);
            p.setValue(qualCount);
            p.setEditable(true);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_QUALIFYING_DIVERS));
            rv.add(p);
        }

        // Offered only for non-synchro events; until a value is saved the mode is on.
        if (!event.isSyncro()) {
            Boolean threeJudgeMode = (Boolean) cc.getPropertyValue(event, EVENT_PROP_3JUDGE_MODE);
            if (threeJudgeMode == null) {
                threeJudgeMode = Boolean.TRUE;
            }

            Property p = new Property(EVENT_PROP_3JUDGE_MODE);
            p.setValue(threeJudgeMode);
            p.setEditable(true);
            p.setName(getString("3judgemode"));
            p.setDescription(getString("3judgemode.description"));
            rv.add(p);
        }

        return rv;
    }

    public List<Property> getDiverProperties(Event event, Diver diver) {
        Series series = event.getSeries();

        // Only team series whose spec sets assignableDD20 get flags; every other case returns the
        // immutable empty list, which callers must not modify.
        if (series.getType() != Series.Type.TEAM) {
            return Collections.emptyList();
        }

        SeriesSpec ss = seriesMap.get(series);
        if (ss == null) {
            return Collections.emptyList();
        }

        if (!ss.assignableDD20) {
            return Collections.emptyList();
        }

        List<Property> rv = new ArrayList<>();

        // One flag per dive position 0 to 5 with id 100 + position; with nothing saved positions 0
        // and 1 default to true and the rest to false, and labels count from 1, so position 2 is
        // labelled 3.
        for (int i = 0; i < 6; i++) {
            Property p = new Property(DIVER_PROP_DD20 + i);

            Boolean v = (Boolean) cc.getPropertyValue(diver, p.getId());
            if (v == null) {
                v = i < 2;
            }

            p.setValue(v);
            p.setName(String.format(getString("teamevent.dive_dd_2"), i + 1));
            p.setEditable(true);
            // diverPropertyValueChanged recalculates the dive whose flag id changed.
            p.setChangeNotifyRequired(true);

            rv.add(p);
        }
        return rv;
    }

    public Object getSeriesProperty(Series series, Event event, Ruleset.SeriesProperty prop) {
        // Returns null when the series has no spec or the requested setting is not handled below.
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
            // Only team series take the per-round count from the spec; all other series dive once
            // per round.
            if (series.getType() == Series.Type.TEAM) {
                return ss.divesPerRound;
            } else {
                return 1;
            }
        case LIMITED_DIVES:
            return new Ruleset.LimitedDives(ss.limitedDiveCount);
        case MAX_AGE:
            if (ss.maxAge > 0) {
                return ss.maxAge;
            } else {
                return null;
            }
        case MIN_AGE:
            if (ss.minAge > 0) {
                return ss.minAge;
            } else {
                return null;
            }
        case NUMBER_OF_DIVES:
            // Limited plus unlimited, e.g. 4 + 2 = 6; checkDiver expects the same total.
            return ss.limitedDiveCount + ss.unlimitedDiveCount;
        case NUMBER_OF_LIMITED_DIVES:
            return ss.limitedDiveCount;
        case NUMBER_OF_UNLIMITED_DIVES:
            return ss.unlimitedDiveCount;
        case NUMBER_OF_QUALIFYING_DIVERS:
            // Same override rule as the editable entry in getEventProperties, but a spec count of
            // 0 or less returns 0 even if a value was saved.
            if (ss.qualifyCount > 0) {
                Object qualCount = cc.getPropertyValue(event, EVENT_PROP_QUALIFY_COUNT);
                return qualCount != null ? qualCount : ss.qualifyCount;
            } else {
                return 0;
            }
        case PHASE_RESULT_SIGNIFICANT:
            // True only with carried results: in a two-phase system for every phase, in other
            // systems only for a non-zero phase id, so a three-phase preliminary (id 0) gives
            // false.
            if (ss.carryResult) {
                if (series.getSystemId() == SYSTEM_TWO_PHASES) {
                    return true;
                } else if (series.getPhaseId() != 0) {
                    return true;
                }
            }
            return false;
        case PRINT_SORT_ORDER: {
            // Packs five keys into decimal digits, age group most significant: age*10000 +
            // type*1000 + height*100 + gender*10 + phase; each key stays below 10, so digits never
            // overlap. A men's senior 3 m individual final gives 0 + 0 + 100 + 10 + 0 = 110; a
            // women's group B synchro platform preliminary in a multi-phase system gives 20000 +
            // 1000 + 0 + 0 + 2 = 21002.
            int gender = series.getGender() == Series.Gender.MEN ? 1 : 0;

            int age;
            Series.AgeGroup ageg = series.getAgeGroup();
            // A null age group sorts with senior; any group other than A, B or C gets 4.
            if (ageg == null || ageg == Series.AgeGroup.SENIOR) {
                age = 0;
            } else if (ageg == Series.AgeGroup.A) {
                age = 1;
            } else if (ageg == Series.AgeGroup.B) {
                age = 2;
            } else if (ageg == Series.AgeGroup.C) {
                age = 3;
            } else {
                age = 4;
            }

            int h;
            Series.Height height = series.getHeight();
            // A null height sorts with platform; any height other than 3 m gets 2.
            if (height == null || height == Series.Height.PLATFORM) {
                h = 0;
            } else if (height == Series.Height.THREE_METERS) {
                h = 1;
            } else {
                h = 2;
            }

            int type;
            // Team and any other type sort last with 2.
            if (series.getType() == Series.Type.NORMAL) {
                type = 0;
            } else if (series.getType() == Series.Type.SYNCRO) {
                type = 1;
            } else {
                type = 2;
            }

            // final first, then semifinals, then preliminaries
            int phase = series.getPhaseId();
            if (phase == SeriesSpec.Phase.FINAL.phaseId) {
                phase = 0;
            } else if (phase == 0 && series.getSystemId() != 0) {
                phase = 2;
            } else {
                phase = 1;
            }

            return age * 10000 + type * 1000 + h * 100 + gender * 10 + phase;
        }
        case SIMPLE_RESULTS:
            return Boolean.FALSE;
        default:
            return null;
        }
    }

    public int[] getAlternativeDiveListIdentifiers(Event event) {
        // Lists dive lists still to be entered: none in a final, a single-phase series or an
        // unknown system; the final list in any non-final two-phase event; in three-phase systems
        // both semifinal and final lists from phase 0 and only the final list from a semifinal.
        Series s = event.getSeries();
        if (s.getPhaseId() == SeriesSpec.Phase.FINAL.phaseId) {
            return null;
        } else if (s.getSystemId() == 0) {
            return null;
        } else if (s.getSystemId() == SYSTEM_TWO_PHASES) {
            return new int[]{SeriesSpec.Phase.FINAL.phaseId};
        } else if (s.getSystemId() == SYSTEM_THREE_PHASES || s.getSystemId() == SYSTEM_THREE_PHASES_2) {
            if (s.getPhaseId() == 0) {
                return new int[]{SeriesSpec.Phase.SEMIFINAL.phaseId, SeriesSpec.Phase.FINAL.phaseId};
            } else {
                return new int[]{SeriesSpec.Phase.FINAL.phaseId};
            }
        } else {
            return null;
        }
    }

    public String getAlternativeDiveListName(Event event, int diveListId) {
        // Only the semifinal and final lists are named; list 0 and any other id get null.
        if (diveListId == SeriesSpec.Phase.FINAL.phaseId) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_FINAL);
        } else if (diveListId == SeriesSpec.Phase.SEMIFINAL.phaseId) {
            return cc.getString(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL);
        } else {
            return null;
        }
    }

    public int getAlternativeDiveListIdOfPhase(Series series, int phaseId) {
        // Final and semifinal keep their own id, and every unmatched phase id maps to the first
        // list.
        if (phaseId == SeriesSpec.Phase.FINAL.phaseId) {
            return phaseId;
        } else if (phaseId == SeriesSpec.Phase.SEMIFINAL.phaseId) {
            return phaseId;
        } else if (phaseId == SeriesSpec.Phase.SEMIFINAL_A.phaseId) {
            return SeriesSpec.Phase.SEMIFINAL.phaseId; // semifinal A & B share the semifinal dive list
        } else if (phaseId == SeriesSpec.Phase.SEMIFINAL_B.phaseId) {
            return SeriesSpec.Phase.SEMIFINAL.phaseId; // semifinal A & B share the semifinal dive list
        } else {
            return 0; // first dive list
        }
    }

    @Override
    public DD calculateDD(Event event, Dive dive) {
        // In team series a dive whose flag (id 100 + position) is saved as true gets new DD(2, 0)
        // in place of the computed value; an unset or false flag and every other series use the
        // inherited calculation.
        if (event.getSeries().getType() == Series.Type.TEAM) {
            Diver diver = cc.getDiver(event, dive);
            Boolean dd20 = (Boolean) cc.getPropertyValue(diver, DIVER_PROP_DD20 + dive.getPosition());
            if (dd20 != null && dd20.booleanValue()) {
                return new DD(2, 0);
            }
        }

        return super.calculateDD(event, dive);
    }

    public void diverPropertyValueChanged(Event event, Diver diver, int pid) {
        // Turns the changed id back into a dive position, e.g. pid 103 gives 3, then has the
        // context recalculate that dive so calculateDD reads the new flag.
        int dn = pid - DIVER_PROP_DD20;
        cc.recalculateDD(event, diver, cc.getDive(event, diver, dn));
    }

    /** Create a dive validator for a series. */
    protected AbstractRuleset.DiveValidator createDiveValidator(Event event, Diver diver, SeriesSpec ss) {
        // Picks by series type: normal series get the limited/unlimited validator, synchro the
        // synchro one, team series one chosen by the spec's diveListType, and any other type null,
        // which checkDiver treats as nothing to check.
        if (ss.series.getType() == Series.Type.NORMAL) {
            return new FINA2013.DiveValidator(ss.limitedDiveCount,
                    ss.unlimitedDiveCount,
                    ss.requiredGroupCount,
                    ss.ddLimit,
                    ss.series.getHeight(),
                    null,
                    ss.maxHeight);
        } else if (ss.series.getType() == Series.Type.SYNCRO) {
            // Mixed synchro uses the 2015 validator only when this instance holds the 2015 FINA
            // instance; otherwise the 2013 synchro validator applies.
            if (ss.series.getGender() == Series.Gender.MIXED && isFINAVersion(2015)) {
                return new FINA2015.MixedSyncroDiveValidator(ss.unlimitedDiveCount,
                        ss.requiredGroupCount,
                        ss.series.getHeight(),
                        null,
                        ss.maxHeight);
            } else {
                return new FINA2013.SyncroDiveValidator(ss.unlimitedDiveCount,
                        ss.requiredGroupCount,
                        ss.series.getHeight(),
                        null,
                        ss.maxHeight);
            }
        } else if (ss.series.getType() == Series.Type.TEAM) {
            // The constant is compared first, so a null diveListType falls through to the plain
            // team validator without throwing, as does any unknown value.
            if ("junior_team2017".equals(ss.diveListType)) {
                return new JuniorMixedTeam2017DiveListValidator(ss, this, diver, event);
            } else if ("team2015".equals(ss.diveListType)) {
                return new TeamDiveListValidator2015(ss.unlimitedDiveCount,
                        ss.requiredGroupCount,
                        cc,
                        diver,
                        this);
            } else {
                return new TeamDiveListValidator(ss.unlimitedDiveCount,
                        ss.requiredGroupCount,
                        cc,
                        diver);
            }
        } else {
            return null;
        }
    }

    public Ruleset.DiverCheckResult checkDiver(Event event, Diver diver) {
        // Checks run in a fixed order and only the first failure is reported: dive list against
        // limited + unlimited dives, then age, then gender; a series without a spec or validator
        // passes.
        SeriesSpec ss = seriesMap.get(event.getSeries());
        if (ss == null) {
            return Ruleset.DiverCheckResult.OK;
        }

        AbstractRuleset.DiveValidator validator = createDiveValidator(event, diver, ss);
        if (validator == null) {
            return Ruleset.DiverCheckResult.OK;
        }

        Ruleset.DiverCheckResult rv = checkDiveList(cc.getDives(event, diver), ss.limitedDiveCount + ss.unlimitedDiveCount, validator);

        if (rv.isOK() && !isAgeValid(event, diver)) {
            rv = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_AGE);
        }

        if (rv.isOK() && !isGenderValid(event, diver)) {
            rv = new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_GENDER);
        }

        return rv;
    }

    protected Integer getSumAllThreeJudgesProp() {
        // The id under which getEventProperties stores the three-judge flag.
        return EVENT_PROP_3JUDGE_MODE;
    }

    /** Creates next phase for an event. Returns null if next phase cannot
     *  be determined. */
    public Event[] startNextPhase(Event event) {
        SeriesSpec ss = seriesMap.get(event.getSeries());
        if (ss == null) {
            return null;
        }

        // Two-phase: any earlier phase leads to the final, which may use a default dive list set
        // up with offset limitedDiveCount and count unlimitedDiveCount.
        if (ss.series.getSystemId() == SYSTEM_TWO_PHASES) {
            TwoPhaseSystem system = new TwoPhaseSystem(cc);
            system.setFinalDiveListId(SeriesSpec.Phase.FINAL.phaseId);
            system.setCarryResult(ss.carryResult);
            system.setCanUseDefaultDiveList(true);
            system.setDefaultDiveListOffset(ss.limitedDiveCount);
            system.setDefaultDiveListCount(ss.unlimitedDiveCount);

            Event nextEvent = system.createFinal(event);
            if (nextEvent != null) {
                return new Event[]{nextEvent};
            }
        } else if (ss.series.getSystemId() == SYSTEM_THREE_PHASES) {
            ThreePhaseSystem system = new ThreePhaseSystem(cc, SeriesSpec.Phase.SEMIFINAL.phaseId);
            system.setSemifinalDiveListId(SeriesSpec.Phase.SEMIFINAL.phaseId);
            system.setFinalDiveListId(SeriesSpec.Phase.FINAL.phaseId);
            system.setCarryResult(ss.carryResult);
            // The two dive-list options are exclusive: with carried results the next phase may
            // reuse the preliminary list, without them a default list.
            system.setCanUseDefaultDiveList(!ss.carryResult);
            system.setCanUsePreliminaryDiveList(ss.carryResult);

            Event nextEvent;
            if (ss.series.getPhaseId() == 0) {
                nextEvent = system.createSemifinal(event);
            } else {
                nextEvent = system.createFinal(event);
            }
            if (nextEvent != null) {
                return new Event[]{nextEvent};
            }
        } else if (ss.series.getSystemId() == SYSTEM_THREE_PHASES_2) {
            ThreePhaseTwoSemifinalSystem system = new ThreePhaseTwoSemifinalSystem(cc,
                    SeriesSpec.Phase.SEMIFINAL_A.phaseId,
                    SeriesSpec.Phase.SEMIFINAL_B.phaseId);
            system.setSemifinalDiveListId(SeriesSpec.Phase.SEMIFINAL.phaseId);
            system.setFinalDiveListId(SeriesSpec.Phase.FINAL.phaseId);
            system.setCarryResult(ss.carryResult);
            system.setCanUseDefaultDiveList(!ss.carryResult);
            system.setCanUsePreliminaryDiveList(ss.carryResult);

            // From phase 0 both semifinals come back as one array, returned as the system gives
            // it, possibly null; from a semifinal a single final is created.
            if (ss.series.getPhaseId() == 0) {
                return system.createSemifinals(event);
            } else {
                Event nextEvent = system.createFinal(event);
                if (nextEvent != null) {
                    return new Event[]{nextEvent};
                }
            }
        }

        // Reached for a single-phase or unknown system, or when the phase system created no event.
        return null;
    }
}
