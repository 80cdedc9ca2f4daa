/*
 * Implements a diving ruleset on top of the FINA 2009 base class. Each series is looked up in the
 * static SERIES_LIST map, and its SeriesSpec supplies dive counts, ages, heights, validators and
 * result-class thresholds. Degree of difficulty comes from local tables for the special
 * "010x"/"020x" dives and for dives without somersaults; every other dive is passed to the base
 * class. Both the special dives' text form and the result classes come from the same context and
 * specs. The only per-instance state is the context and the phase helper.
 */
package raltavio.ruleset.nsf2011;

import raltavio.competition.CompetitionContext;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Property;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;
import raltavio.competition.fina.AbstractFINA2009Ruleset;
import raltavio.competition.fina.FINA2009;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class NSF2011Ruleset extends AbstractFINA2009Ruleset {

    /**
     * Loads the ruleset's own bundle in the context's current locale on every call. ResourceBundle
     * throws MissingResourceException when the key is absent.
     */
    private String getString(String key) {
        ResourceBundle bundle =
                ResourceBundle.getBundle("raltavio.ruleset.nsf2011.strings", cc.getLocale());
        return bundle.getString(key);
    }

    /**
     * Gives access to the context passed to the constructor.
     */
    protected CompetitionContext getCompetitionContext() {
        return cc;
    }

    /**
     * Matched against Series.getSystemId() in startNextPhase. System id 0 is treated as the base
     * class's system in getCompetitionSystemName.
     */
    static final int SYSTEM_TWO_PHASES = 1;

    // Property codes

    static final int PROP_UNLIM_DIVES = 1;
    static final int PROP_LIM_DIVES = 2;
    static final int PROP_DD_LIMIT = 3;
    static final int PROP_MIN_AGE = 4;
    static final int PROP_MAX_AGE = 5;
    static final int PROP_REQ_GROUPS = 6;
    static final int PROP_MAX_HEIGHT = 7;
    /**
     * Gets the same display name as PROP_DD_LIMIT in getEventProperties, so only the id tells the
     * two apart.
     */
    static final int PROP_DD_LIMIT2 = 8;

    /**
     * A result-class property id is this base plus the class code, which keeps it clear of codes
     * 1-8. For example, AC/1 (code 21) is stored and read back under id 1045.
     */
    static final int PROP_RESULT_CLASS_START = 1024;

    // Result class codes
    static final int RESULT_CLASS_VA = 0;
    /**
     * Result class codes are indexes into RESULT_CLASS_NAMES, so each code must match the position
     * of its name there.
     */
    static final int RESULT_CLASS_EA = 1;
    static final int RESULT_CLASS_AA = 2;
    static final int RESULT_CLASS_LA = 3;
    static final int RESULT_CLASS_NA = 4;
    static final int RESULT_CLASS_VB = 5;
    static final int RESULT_CLASS_EB = 6;
    static final int RESULT_CLASS_AB = 7;
    static final int RESULT_CLASS_LB = 8;
    static final int RESULT_CLASS_FG = 9;
    static final int RESULT_CLASS_NB = 10;

    static final int RESULT_CLASS_AC = 11;
    static final int RESULT_CLASS_LC = 12;
    static final int RESULT_CLASS_FS = 13;
    static final int RESULT_CLASS_NC = 14;
    static final int RESULT_CLASS_FJ = 15;

    static final int RESULT_CLASS_VS = 16;
    static final int RESULT_CLASS_ES = 17;
    static final int RESULT_CLASS_GS = 18;
    static final int RESULT_CLASS_LS = 19;
    static final int RESULT_CLASS_FB = 20;

    static final int RESULT_CLASS_AC1 = 21;
    static final int RESULT_CLASS_LC1 = 22;
    static final int RESULT_CLASS_FS1 = 23;
    static final int RESULT_CLASS_NC1 = 24;
    static final int RESULT_CLASS_AC3 = 25;
    static final int RESULT_CLASS_LC3 = 26;
    static final int RESULT_CLASS_FS3 = 27;
    static final int RESULT_CLASS_NC3 = 28;
    static final int RESULT_CLASS_VB1 = 29;
    static final int RESULT_CLASS_EB1 = 30;
    static final int RESULT_CLASS_AB1 = 31;
    static final int RESULT_CLASS_LB1 = 32;
    static final int RESULT_CLASS_FG1 = 33;
    static final int RESULT_CLASS_NB1 = 34;
    static final int RESULT_CLASS_VB3 = 35;
    static final int RESULT_CLASS_EB3 = 36;
    static final int RESULT_CLASS_AB3 = 37;
    static final int RESULT_CLASS_LB3 = 38;
    static final int RESULT_CLASS_FG3 = 39;
    static final int RESULT_CLASS_NB3 = 40;

    /**
     * The index equals the result-class code, e.g. code 25 gives "AC/3" and code 35 gives "VB/3".
     */
    private static final String RESULT_CLASS_NAMES[] = {
        "VA", "EA", "AA", "LA", "NA",
        "VB", "EB", "AB", "LB", "FG", "NB",
        "AC", "LC", "FS", "NC", "FJ",
        "VS", "ES", "GS", "LS", "FB",
        "AC/1", "LC/1", "FS/1", "NC/1",
        "AC/3", "LC/3", "FS/3", "NC/3",
        "VB/1", "EB/1", "AB/1", "LB/1",
        "FG/1", "NB/1", "VB/3", "EB/3",
        "AB/3", "LB/3", "FG/3", "NB/3"
    };

    private final CompetitionContext cc;
    /**
     * Builds the follow-up event for two-phase series, used only by startNextPhase.
     */
    private final PhaseImpl phaseImpl;

    // Create map of supported series:

    private static final Map<Series, SeriesSpec> SERIES_LIST =
            SeriesList.createSeriesList();

    /**
     * A copy of the supported series, trimmed by the static block below. Hidden series stay in
     * SERIES_LIST, so isSeriesSupported still accepts them. This field must come before the static
     * block, which runs in textual order.
     */
    private static final List<Series> VISIBLE_SERIES_LIST =
            new ArrayList<Series>(SERIES_LIST.keySet());

    static {
        // Hide the ruleset specific 1 m and 3 m series of age groups B and C
        Series s = new Series(Series.Type.NORMAL);
        s.setAgeGroup(Series.AgeGroup.B);
        s.setGender(Series.Gender.MEN);
        s.setHeight(Series.Height.ONE_METER);
        s.setSystemId(0);
        // One Series object is mutated and removed after each change, relying on Series equality
        // to match the map keys. The eight removals cover men and women at 1 m and 3 m: age group
        // B with specific id 12, and age group C with specific id 11.
        s.setRulesetSpecific(true, 12);
        VISIBLE_SERIES_LIST.remove(s);
        s.setHeight(Series.Height.THREE_METERS);
        VISIBLE_SERIES_LIST.remove(s);
        s.setGender(Series.Gender.WOMEN);
        VISIBLE_SERIES_LIST.remove(s);
        s.setHeight(Series.Height.ONE_METER);
        VISIBLE_SERIES_LIST.remove(s);
        s.setAgeGroup(Series.AgeGroup.C);
        s.setRulesetSpecific(true, 11);
        VISIBLE_SERIES_LIST.remove(s);
        s.setHeight(Series.Height.THREE_METERS);
        VISIBLE_SERIES_LIST.remove(s);
        s.setGender(Series.Gender.MEN);
        VISIBLE_SERIES_LIST.remove(s);
        s.setHeight(Series.Height.ONE_METER);
        VISIBLE_SERIES_LIST.remove(s);
    }

    /**
     * Every DD table has four rows of four columns, read as table[row * 4 + slot]. The slot is the
     * position letter minus 'A'. Row 0 is 1 m, row 1 is 3 m, row 2 is 3 m for specific series 3
     * and 9, and row 3 is any other height. A null cell means no tabulated value.
     */
    private static final DD DD_010[] = {
        new DD(0, 9), new DD(0, 7), new DD(0, 8), null,
        new DD(1, 0), new DD(0, 8), new DD(0, 9), null,
        new DD(0, 9), new DD(0, 7), new DD(0, 8), null,
        new DD(1, 1), new DD(0, 9), new DD(1, 0), null
    };

    private static final DD DD_100[] = {
        new DD(0, 5), new DD(0, 7), new DD(0, 6), null,
        new DD(0, 6), new DD(0, 8), new DD(0, 7), null,
        new DD(0, 5), new DD(0, 7), new DD(0, 6), null,
        new DD(0, 7), new DD(0, 9), new DD(0, 8), null
    };

    private static final DD DD_020[] = {
        new DD(0, 7), new DD(0, 9), new DD(0, 8), null,
        new DD(0, 8), new DD(1, 0), new DD(0, 9), null,
        new DD(0, 7), new DD(0, 9), new DD(0, 8), null,
        new DD(0, 9), new DD(1, 1), new DD(1, 0), null
    };

    private static final DD DD_200[] = {
        new DD(0, 5), new DD(0, 7), new DD(0, 6), null,
        new DD(0, 6), new DD(0, 8), new DD(0, 7), null,
        new DD(0, 5), new DD(0, 7), new DD(0, 6), null,
        new DD(0, 7), new DD(0, 9), new DD(0, 8), null
    };

    /**
     * Twisting tables leave the first column null, so position A with one twist gets no value.
     */
    private static final DD DD_5101[] = {
        null, new DD(0, 8), new DD(1, 0), new DD(0, 9),
        null, new DD(0, 9), new DD(1, 1), new DD(1, 0),
        null, new DD(0, 8), new DD(1, 0), new DD(0, 9),
        null, new DD(1, 0), new DD(1, 2), new DD(1, 1)
    };

    private static final DD DD_5201[] = {
        null, new DD(0, 8), new DD(1, 0), new DD(1, 1),
        null, new DD(0, 9), new DD(1, 1), new DD(1, 0),
        null, new DD(0, 8), new DD(1, 0), new DD(0, 9),
        null, new DD(1, 0), new DD(1, 2), new DD(1, 1)
    };

    /**
     * Package-private; instances come from NSF2011RulesetFactory.
     */
    NSF2011Ruleset(CompetitionContext cc) {
        this.cc = cc;
        this.phaseImpl = new PhaseImpl(cc);
    }

    /**
     * Returns the shared static list rather than a copy, so every instance sees the same series.
     */
    public Collection<Series> getSeriesList() {
        return VISIBLE_SERIES_LIST;
    }

    /**
     * Checks the full map, so series hidden from getSeriesList still count as supported.
     */
    public boolean isSeriesSupported(Series series) {
        return SERIES_LIST.containsKey(series);
    }

    private SeriesSpec getSeriesSpec(Series series) {
        return SERIES_LIST.get(series);
    }

    /**
     * Ruleset-specific id 0 is named as the senior standard series of the same gender followed by
     * the 5 m text. Other specific ids fill spec.nameFormat with parameters: String entries are
     * keys in this ruleset's bundle, and StockString entries are resolved through the context. Any
     * other parameter type stays null in the format arguments.
     */
    @Override
    public String getSeriesName(Series series) {
        if (series.isRulesetSpecific()) {
            if (series.getRulesetSpecificId() == 0) {
                Series tmp = new Series(Series.Type.NORMAL);
                tmp.setAgeGroup(Series.AgeGroup.SENIOR);
                tmp.setGender(series.getGender());
                String start = cc.standardSeriesToString(tmp);
                return start + cc.getString(CompetitionContext.StockString.HEIGHT_5_METERS);
            } else {
                // Expects the series to be in SERIES_LIST; an unknown series has no spec here.
                SeriesSpec spec = getSeriesSpec(series);
                Object params[] = new Object[spec.nameParameters.length];
                for (int i = 0; i < spec.nameParameters.length; i++) {
                    Object p = spec.nameParameters[i];
                    if (p instanceof String) {
                        params[i] = getString((String) p);
                    } else if (p instanceof CompetitionContext.StockString) {
                        params[i] = cc.getString((CompetitionContext.StockString) p);
                    }
                }
                return String.format(spec.nameFormat, params);
            }
        }
        return super.getSeriesName(series);
    }

    @Override
    public String getCompetitionSystemName(Series series) {
        // Any nonzero system id is named as the two-phase system.
        if (series.getSystemId() == 0) {
            return super.getCompetitionSystemName(series);
        } else {
            return cc.getString(CompetitionContext.StockString.SERIES_SYSTEM_TWO_PHASES);
        }
    }

    /**
     * Every series uses the single phase group 0, which has no name.
     */
    public int getCompetitionPhaseGroupId(Series series) {
        return 0;
    }

    public String getCompetitionPhaseGroupName(Series series, int groupId) {
        return null;
    }

    /**
     * Only non-senior ruleset-specific series accept the special dives. These are exactly four
     * characters, starting "010" or "020". The second character ('1' or '2') becomes data1, and
     * the position letter becomes data2, e.g. "020C" gives '2' and 'C'. A fourth character that is
     * not a position returns null instead of falling back to the base parser.
     */
    @Override
    public DiveNumber parseDive(Event event, String dive) {
        Series series = event.getSeries();
        if (series.isRulesetSpecific() && series.getAgeGroup() != Series.AgeGroup.SENIOR) {
            if ((dive.startsWith("010") || dive.startsWith("020")) && dive.length() == 4) {
                DiveNumber rv = new DiveNumber();
                DiveNumber.Position pos;
                try {
                    pos = DiveNumber.Position.valueOf(dive.charAt(3));
                } catch (IllegalArgumentException ex) {
                    return null;
                }
                rv.setRulesetSpecific(dive.charAt(1), pos.letter, 0, 0);
                return rv;
            }
        }
        return super.parseDive(event, dive);
    }

    @Override
    public DD calculateDD(Event event, DiveNumber dive, Height height) {
        // A missing dive or height yields no DD rather than an exception.
        if (dive == null || height == null) {
            return null;
        }

        // Special dives

        if (!dive.isStandard()) {
            DD table[];
            // Only data1 '1' selects DD_010; any other value uses DD_020.
            if (dive.getRulesetSpecificData1() == '1') {
                table = DD_010;
            } else {
                table = DD_020;
            }

            // Find the column
            int slot = dive.getRulesetSpecificData2() - 'A';

            // Find the row
            int row;
            if (height == Height.HEIGHT_1) {
                row = 0;
            } else if (height == Height.HEIGHT_3) {
                // Some series use the third row for 3 m
                Series s = event.getSeries();
                if (s.isRulesetSpecific() &&
                        s.getRulesetSpecificId() == 3) {
                    row = 2;
                } else if (s.isRulesetSpecific() &&
                        s.getRulesetSpecificId() == 9) {
                    row = 2;
                } else {
                    row = 1;
                }
            } else {
                row = 3;
            }

            // The slot must be 0-3 to stay inside its row. Example: "020C" at 3 m in specific
            // series 9 gives row 2, slot 2, index 10, which is DD_020[10].
            return table[row * 4 + slot];
        }

        // Check for fully tabulated dives (no somersaults)

        if ((dive.getSomersaults() == 0) && !dive.isArmstand()) {

            DD table[] = null;

            // Exactly one twist selects a twist table by direction, and an untwisted dive selects
            // DD_100 or DD_200. Other directions or twist counts leave the table null and go to
            // the base class.
            if ((dive.getTwists() == 1) && !dive.isArmstand()) {
                if (dive.getDirection() == DiveNumber.Direction.FRONT) {
                    table = DD_5101;
                } else if (dive.getDirection() == DiveNumber.Direction.BACK) {
                    table = DD_5201;
                }
            } else if (!dive.isTwisted()) {
                if (dive.getDirection() == DiveNumber.Direction.FRONT) {
                    table = DD_100;
                } else if (dive.getDirection() == DiveNumber.Direction.BACK) {
                    table = DD_200;
                }
            }

            if (table != null) {
                int slot = dive.getPosition().letter - 'A';
                int row;
                if (height == Height.HEIGHT_1) {
                    row = 0;
                } else if (height == Height.HEIGHT_3) {
                    // Some series use the third row for 3 m
                    Series s = event.getSeries();
                    if (s.isRulesetSpecific() &&
                            s.getRulesetSpecificId() == 3) {
                        row = 2;
                    } else if (s.isRulesetSpecific() &&
                            s.getRulesetSpecificId() == 9) {
                        row = 2;
                    } else {
                        row = 1;
                    }
                } else {
                    row = 3;
                }

                // Example: a front dive with one twist, position B, at 1 m reads DD_5101[1].
                // Position A at that height is null.
                return table[row * 4 + slot];
            }
        }

        return super.calculateDD(event, dive, height);
    }

    @Override
    public DD[] calculateDD(Event event, SyncroDive dive) {
        Series s = event.getSeries();
        // Specific series 7 and 9 compute each diver's DD through the single-dive method above, so
        // the local tables apply. The result array holds the combined value first, then the first
        // and second diver's DD.
        if (s.isRulesetSpecific() &&
            s.getRulesetSpecificId() == 7) {
            DD dd1 = calculateDD(event, dive.getDive(), dive.getHeight());
            DD dd2 = calculateDD(event, dive.getDive2(), dive.getHeight2());
            return new DD[] {
                FINA2009.combineSynchroDD(dd1, dd2),
                dd1, dd2
            };
        } else if (s.isRulesetSpecific() &&
            s.getRulesetSpecificId() == 9) {
            DD dd1 = calculateDD(event, dive.getDive(), dive.getHeight());
            DD dd2 = calculateDD(event, dive.getDive2(), dive.getHeight2());
            return new DD[] {
                FINA2009.combineSynchroDD(dd1, dd2),
                dd1, dd2
            };
        }
        return super.calculateDD(event, dive);
    }

    /**
     * Rebuilds the four-character form parsed by parseDive: "0", data1, "0", data2. For example,
     * '1' and 'C' give "010C".
     */
    private String specialDiveToString(DiveNumber n) {
        char rv[] = new char[4];
        rv[0] = '0';
        rv[1] = (char) n.getRulesetSpecificData1();
        rv[2] = '0';
        rv[3] = (char) n.getRulesetSpecificData2();
        return new String(rv);
    }

    @Override
    public String diveToString(Event event, Dive dive) {
        DiveNumber n = dive.getDive();
        if (n == null) {
            return null;
        }
        if (n.isStandard()) {
            return super.diveToString(event, dive);
        }
        return specialDiveToString(n);
    }

    @Override
    public String diveToString(Event event, SyncroDive dive) {
        // Both the standard/special decision and the special text use only the second diver's
        // dive.
        DiveNumber n = dive.getDive2();
        if (n == null) {
            return null;
        }
        if (n.isStandard()) {
            return super.diveToString(event, dive);
        }
        return specialDiveToString(n);
    }

    @Override
    public String diveToText(Event event, Dive dive) {
        DiveNumber n = dive.getDive();
        if (n == null) {
            return null;
        }
        if (n.isStandard()) {
            return super.diveToText(event, dive);
        }
        // Special dives have no separate text form, so this returns the same code string as
        // diveToString.
        return specialDiveToString(n);
    }

    @Override
    public String diveToText(Event event, SyncroDive dive) {
        DiveNumber n = dive.getDive2();
        if (n == null) {
            return null;
        }
        if (n.isStandard()) {
            return super.diveToText(event, dive);
        }
        return specialDiveToString(n);
    }

    /**
     * Values are boxed into the returned Object, and NUMBER_OF_DIVES is limited plus unlimited.
     * DEFAULT_HEIGHT maps 1 m and 3 m series directly. Other series use spec.maxHeight if set,
     * then 10 m for platform, and otherwise null. SIMPLE_RESULTS is true only for specific id 1,
     * and unlisted properties give null.
     */
    public Object getSeriesProperty(Series series, Event event, Ruleset.SeriesProperty prop) {
        SeriesSpec spec = getSeriesSpec(series);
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
                } else {
                    if (spec.maxHeight != null) {
                        return spec.maxHeight;
                    }
                    if (spec.getHeight() == Series.Height.PLATFORM) {
                        return Height.HEIGHT_10;
                    } else {
                        return null;
                    }
                }
            case SIMPLE_RESULTS:
                return spec.isRulesetSpecific() &&
                    (spec.getRulesetSpecificId() == 1);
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

    @Override
    public Ruleset.DiverCheckResult checkDiver(Event event, Diver diver) {
        // Without a validator the base check is used. Otherwise the validator instance is chosen
        // by the height of the diver's dive at index 0, so that dive must exist.
        SeriesSpec spec = getSeriesSpec(event.getSeries());
        if (spec.diveValidator == null) {
            return super.checkDiver(event, diver);
        }
        return super.checkDiver(event, diver, spec.limitedDives + spec.unlimitedDives,
            spec.diveValidator.getInstance(cc.getDive(event, diver, 0).getHeight()));
    }

    /**
     * Never returns null. The result holds one event when a two-phase series yields a next phase,
     * and is empty otherwise.
     */
    public Event[] startNextPhase(Event event) {
        if (event.getSeries().getSystemId() == SYSTEM_TWO_PHASES) {
            Event newEvent = phaseImpl.nextPhase(event);
            if (newEvent != null) {
                return new Event[] {
                    newEvent
                };
            }
        }
        return new Event[0];
    }

    /**
     * Properties are added in a fixed order: ages, limited dives, DD limits, unlimited dives,
     * required groups, maximum height, then result classes. Zero or null values are skipped,
     * except the unlimited dive count, which is always listed.
     */
    public List<Property> getEventProperties(Event event) {
        SeriesSpec series = getSeriesSpec(event.getSeries());
        List<Property> rv = new ArrayList<Property>();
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
            // The DD's fractional part is scaled by ten to fit a Result, e.g. parts 2 and 5 become
            // Result(2, 50).
            p.setValue(new Result(series.ddLimit.getIntegralPart(),
                series.ddLimit.getFractionalPart() * 10));
            rv.add(p);
        }
        if (series.ddLimit2 != null) {
            p = new Property(PROP_DD_LIMIT2);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_DD_LIMIT));
            p.setValue(new Result(series.ddLimit2.getIntegralPart(),
                series.ddLimit2.getFractionalPart() * 10));
            rv.add(p);
        }
        p = new Property(PROP_UNLIM_DIVES);
        p.setName(cc.getString(
            CompetitionContext.StockString.PROPERTY_NUMBER_OF_UNLIMITED_DIVES));
        p.setValue(series.unlimitedDives);
        rv.add(p);
        if (series.requiredGroups > 0) {
            p = new Property(PROP_REQ_GROUPS);
            p.setName(cc.getString(
                CompetitionContext.StockString.PROPERTY_NUMBER_OF_REQUIRED_GROUPS));
            p.setValue(series.requiredGroups);
            rv.add(p);
        }
        if (series.maxHeight != null) {
            p = new Property(PROP_MAX_HEIGHT);
            p.setName(cc.getString(
                CompetitionContext.StockString.PROPERTY_MAX_HEIGHT));
            p.setValue(cc.getString(series.maxHeight.string));
            rv.add(p);
        }
        if (series.resultClasses != null) {
            for (int i = 0; i < series.resultClasses.length; i++) {
                // resultClasses and resultClassDefaults are parallel arrays. A class's editable
                // value is the stored event property if one exists, and otherwise the default at
                // the same index.
                p = new Property(PROP_RESULT_CLASS_START + series.resultClasses[i]);
                p.setName(getString("prop.result_class") + " " +
                    RESULT_CLASS_NAMES[series.resultClasses[i]]);
                p.setEditable(true);
                Result value = (Result) cc.getPropertyValue(event, p.getId());
                if (value == null) {
                    value = series.resultClassDefaults[i];
                }
                p.setValue(value);
                rv.add(p);
            }
        }
        return rv;
    }

    /**
     * Returns the name of the first class, in array order, whose threshold the diver's result
     * reaches. Series without result classes give null.
     */
    public String getResultClass(Event event, Diver diver) {
        Series series = event.getSeries();
        SeriesSpec spec = getSeriesSpec(series);
        if (spec.resultClasses != null) {
            int firstRC;
            // These series keep the 1 m classes in the first half and the 3 m classes in the second
            if (series.getRulesetSpecificId() == 14 ||
                series.getRulesetSpecificId() == 13) {
                if (cc.getDive(event, diver, 0).getHeight() == Height.HEIGHT_1) {
                    firstRC = 0;
                } else {
                    firstRC = spec.resultClasses.length / 2;
                }
            } else {
                firstRC = 0;
            }
            Result limit = null;
            Result result = diver.getResult();
            for (int i = firstRC; i < spec.resultClasses.length; i++) {
                limit = (Result) cc.getPropertyValue(event,
                    PROP_RESULT_CLASS_START + spec.resultClasses[i]);
                if (limit == null) {
                    limit = spec.resultClassDefaults[i];
                }
                if (result.compareTo(limit) >= 0) {
                    return RESULT_CLASS_NAMES[spec.resultClasses[i]];
                }
            }
            // When no class is reached, this gives the result as a percentage of the last
            // threshold checked, rounded half up. The fractional parts are taken as hundredths.
            // Example: limit 3.00 gives l = 300, and result 2.00 gives r = 20000. 20000 / 300 = 66
            // remainder 200, and 200 >= 150, so the answer is "67%".
            int l = limit.getIntegralPart() * 100 + limit.getFractionalPart();
            int r = result.getIntegralPart() * 10000 + result.getFractionalPart() * 100;
            int perc = (int) (r / l);
            if (r % l >= (l >> 1)) {
                perc++;
            }
            return perc + "%";
        }
        return null;
    }
}
