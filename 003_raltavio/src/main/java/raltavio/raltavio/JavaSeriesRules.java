/*
 * Adapts a competition ruleset, created once from a factory, to this program's SeriesRules
 * interface. Each call wraps the program's Event, Dive and Diver records in the compapi adapter
 * classes, or turns an event format into a Series, then asks the ruleset. Answers are turned into
 * the program's own types or packed ints: awards become half-point counts with 255 for "none", and
 * results carry the integral part in the low bits and the fractional part above it. Syncro calls
 * pair a dive with its partner dive fetched from the dive controller. Series lists are filtered
 * and deduplicated by series type, series bits and optionally system id.
 */
package raltavio.raltavio;

import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Ruleset2;
import raltavio.competition.RulesetFactory;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;
import raltavio.raltavio.compapi.CompetitionContextImpl;
import raltavio.raltavio.compapi.DiveImpl;
import raltavio.raltavio.compapi.DiverImpl;
import raltavio.raltavio.compapi.DummyDive;
import raltavio.raltavio.compapi.EventImpl;
import raltavio.raltavio.compapi.SyncroDiveImpl;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JavaSeriesRules implements SeriesRules
{
    /**
     * Controller used to build the competition context, to find the partner dive of a syncro dive
     * and to find a diver's next dive.
     */
    private final CompetitionCtrl cc;
    /**
     * Stub handed back unchanged by getRuleset; it is never consulted when rules are evaluated.
     */
    private final JavaSeriesRulesetStub stub;
    /**
     * The single ruleset instance that every query in this class is forwarded to; it is built in
     * the constructor.
     */
    private final raltavio.competition.Ruleset r;
    
    /**
     * Key that groups Series entries by type and series bits, and optionally by system id, so that
     * series lists can be deduplicated or filtered.
     */
    private static final class TypeAndSeries
    {
        final Series.Type type;
        final int series;
        /**
         * Holds the series' system id, or 0 when the key was built without a system, so keys built
         * that way match across all systems.
         */
        final int system;

        TypeAndSeries(Series series, boolean withSystem)
        {
            type = series.getType();
            this.series = SeriesBits.getSeriesBits(series);
            if (withSystem)
            {
                system = series.getSystemId();
            }
            else
            {
                system = 0;
            }
        }

        @Override
        public int hashCode()
        {
            // Only needs to agree with equals. Unequal keys may share a hash because the shifted
            // fields overlap, but equals still tells them apart inside a HashSet.
            return series<<3 | system<<2 | type.ordinal();
        }

        @Override
        public boolean equals(Object other)
        {
            if (other instanceof TypeAndSeries)
            {
                TypeAndSeries that = (TypeAndSeries) other;
                // All three fields must match; because system is 0 for keys built without a
                // system, those keys compare by type and series bits alone.
                return type == that.type 
                        && series == that.series
                        && system == that.system;
            }
            return false;
        }
    }

    JavaSeriesRules(CompetitionCtrl cc, RulesetFactory rf, JavaSeriesRulesetStub stub)
    {
        this.cc = cc;
        // The ruleset is created once per instance, with a context built from the controller and
        // its entity manager, so any state the ruleset keeps lives for this object's lifetime.
        this.r = rf.newInstance(new CompetitionContextImpl(cc, cc.getEntityManager()));
        this.stub = stub;
    }

    @Override
    public JavaSeriesRulesetStub getRuleset()
    {
        return stub;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public List<SeriesSpec> getSeriesList()
    {
        // Builds one SeriesSpec per distinct type and series-bits pair, keeping the ruleset's
        // order. The name comes from the first Series seen for each pair, so entries that differ
        // only by system or phase do not repeat.
        final Collection<Series> seriesList = r.getSeriesList();
        final Set<TypeAndSeries> seenSeries = new HashSet<>();
        final List<SeriesSpec> rv = new ArrayList<>(seriesList.size());
        for (Series s: seriesList)
        {
            final TypeAndSeries tas = new TypeAndSeries(s, false);
            // HashSet.add returns false for a key already present, which skips later duplicates.
            if (seenSeries.add(tas))
            {
                rv.add(new SeriesSpec(
                        EventType.valueOf(s.getType()),
                        tas.series,
                        r.getSeriesName(s)));
            }
        }
        return rv;
    }

    @Override
    public boolean isSeriesKnown(EventFormat format)
    {
        return r.isSeriesSupported(format.toSeries());
    }

    @Override
    public String getSeriesName(EventFormat format)
    {
        return r.getSeriesName(format.toSeries());
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getSeriesName(Event event)
    {
        // A Ruleset2 can name the series using the whole event; other rulesets only see the series
        // derived from the event's format.
        if (r instanceof Ruleset2)
        {
            return ((Ruleset2) r).getSeriesName(new EventImpl(event));
        }
        return r.getSeriesName(event.getEventFormat().toSeries());
    }

    @Override
    public String getPhaseName(EventFormat format)
    {
        return r.getCompetitionPhaseName(format.toSeries());
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getPhaseName(Event event)
    {
        return r.getCompetitionPhaseName(event.getEventFormat().toSeries());
    }

    @Override
    public String getPhaseGroupName(Event event, Integer groupId)
    {
        return r.getCompetitionPhaseGroupName(event.getEventFormat().toSeries(), groupId);
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getTypeName(Event event)
    {
        return r.getCompetitionSystemName(event.getEventFormat().toSeries());
    }
    
    /**
     * Orders TypeSpecs by ascending type, which holds the system id.
     */
    private static class TypeSpecCmp implements Comparator<TypeSpec>
    {
        static final TypeSpecCmp INSTANCE = new TypeSpecCmp();
        
        @Override
        public int compare(TypeSpec first, TypeSpec second)
        {
            return first.type - second.type;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public List<TypeSpec> getSeriesTypes(Event event)
    {
        // Collects the distinct system ids among all series that share this event's type and
        // series bits. Each id is named from the first series carrying it, and the list is sorted
        // by id. For example, matching series with systems 2, 1, 2 yield entries for 1 and 2, in
        // that order.
        final Series series = event.getEventFormat().toSeries();
        final TypeAndSeries tas = new TypeAndSeries(series, false);
        final Collection<Series> seriesList = r.getSeriesList();
        final List<TypeSpec> rv = new ArrayList<>(2);
        for (Series s: seriesList)
        {
            if (tas.equals(new TypeAndSeries(s, false)))
            {
                boolean sysSeen = false;
                // Linear scan of the entries so far, since a system id can appear on several
                // series (one per phase).
                for (TypeSpec ts: rv)
                {
                    sysSeen = ts.type == s.getSystemId();
                    if (sysSeen)
                    {
                        break;
                    }
                }
                if (!sysSeen)
                {
                    rv.add(new TypeSpec(
                            s.getSystemId(), 
                            r.getCompetitionSystemName(s)));
                }
            }
        }
        Collections.sort(rv, TypeSpecCmp.INSTANCE);
        return rv;
    }
    
    /**
     * Orders PhaseSpecs by ascending phase id.
     */
    private static final class PhaseSpecCmp 
        implements Comparator<PhaseSpec>
    {
        static final PhaseSpecCmp INSTANCE = new PhaseSpecCmp();
        
        @Override
        public int compare(PhaseSpec first, PhaseSpec second)
        {
            return first.phase - second.phase;
        }
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public List<PhaseSpec> getSeriesPhases(Event event)
    {
        // A system id of 0 means no system is chosen, so there are no phases to list and an empty
        // list is returned.
        final Series series = event.getEventFormat().toSeries();
        if (series.getSystemId() == 0)
        {
            return Collections.emptyList();
        }
        // Unlike the type lookup, the key includes the system, so only phases of this event's
        // system are returned. Entries are not deduplicated.
        final TypeAndSeries tas = new TypeAndSeries(series, true);
        final Collection<Series> seriesList = r.getSeriesList();
        final List<PhaseSpec> rv = new ArrayList<>(3);
        for (Series s: seriesList)
        {
            if (tas.equals(new TypeAndSeries(s, true)))
            {
                rv.add(new PhaseSpec(
                        s.getPhaseId(),
                        r.getCompetitionPhaseName(s),
                        r.getCompetitionPhaseGroupId(s)));
            }
        }
        Collections.sort(rv, PhaseSpecCmp.INSTANCE);
        return rv;
    }
    
    @Override
    public List<Property> getEventProperties(Event event)
    {
        // Copies each ruleset property into the program's Property wrapper; the order is the one
        // the ruleset returns.
        List<Property> rv = new ArrayList<Property>();
        for (raltavio.competition.Property p: r.getEventProperties(
                new EventImpl(event)))
        {
            rv.add(new Property(p));
        }
        return rv;
    }

    @Override
    public Object getEventProperty(Event event, int id)
    {
        Object o = r.getEventPropertyValue(new EventImpl(event), id);
        // Result values are turned into the program's numeric form by ResultNum.valueOf; every
        // other value type is returned as the ruleset gave it.
        if (o instanceof Result)
        {
            return ResultNum.valueOf((Result) o);
        }
        return o;
    }

    @Override
    public List<Property> getDiverProperties(Event event, Diver diver)
    {
        List<Property> rv = new ArrayList<Property>();
        for (raltavio.competition.Property p: r.getDiverProperties(
                new EventImpl(event),
                new DiverImpl(diver)))
        {
            rv.add(new Property(p));
        }
        return rv;
    }

    @Override
    public Object getDiverProperty(Event event, Diver diver, int id)
    {
        Object o = r.getDiverPropertyValue(
                new EventImpl(event),
                new DiverImpl(diver), id);
        // Same conversion as for event properties: Result values go through ResultNum.valueOf,
        // everything else passes through.
        if (o instanceof Result)
        {
            return ResultNum.valueOf((Result) o);
        }
        return o;
    }

    @Override
    public int[] calculateEffectiveJudges(Event event, Dive dive)
    {
        raltavio.competition.Award[] awards;
        // A syncro dive is evaluated together with its partner dive looked up through the dive
        // controller.
        if (event.isSyncro())
        {
            awards = r.calculateEffectiveAwards(
                    new EventImpl(event),
                    new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive)));
        }
        else
        {
            awards = r.calculateEffectiveAwards(new EventImpl(event),
                    new DiveImpl(dive));
        }
        // One packed value per award, in the ruleset's order.
        int[] rv = new int[awards.length];
        for (int i=0; i<awards.length; i++)
        {
            final raltavio.competition.Award award = awards[i];
            if (award != null)
            {
                // An award is stored as a count of half points. The fractional part is only
                // checked for 5, so any other fraction is dropped. For example, 7.5 becomes 7<<1|1
                // = 15 and 8.0 becomes 16.
                rv[i] = award.getIntegralPart()<<1
                        | (award.getFractionalPart()==5?1:0);
            }
            else
            {
                // 255 marks an award the ruleset gave as null.
                rv[i] = 255;
            }
        }
        return rv;
    }

    @Override
    public String getDiveString(Event event, Dive dive, int which)
    {
        // which == 1 selects the syncro form, pairing the dive with its partner. The casts pick
        // the ruleset's Event/SyncroDive overload.
        if (which == 1)
        {
            return r.diveToString(
                    (raltavio.competition.Event) new EventImpl(event),
                    (SyncroDive) new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive)));
        }
        else
        {
            return r.diveToString(new EventImpl(event), new DiveImpl(dive));
        }
    }

    @Override
    public String getDiveLongString(Event event, Dive dive, int which)
    {
        // Same split as getDiveString, but asks the ruleset for the long text form instead of the
        // short code.
        if (which == 1)
        {
            return r.diveToText(
                    (raltavio.competition.Event) new EventImpl(event),
                    (SyncroDive) new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive)));
        }
        else
        {
            return r.diveToText(new EventImpl(event), new DiveImpl(dive));
        }
    }

    /**
     * Reads an Integer series property without an event context (null is passed). A missing value
     * yields defaultValue. A value outside [min, max] throws InvalidRulesetException, so a bad
     * ruleset fails here rather than further on.
     */
    private int getIntSeriesProperty(EventFormat format,
            raltavio.competition.Ruleset.SeriesProperty prop,
            int defaultValue,
            int min,
            int max)
    {
        Integer v = (Integer) r.getSeriesProperty(format.toSeries(),
                null,
                prop);
        if (v == null)
            return defaultValue;
        int rv = v.intValue();
        if (rv < min || rv > max)
            throw new InvalidRulesetException("invalid " + prop + ": " + rv);
        return rv;
    }
    
    /**
     * Same as the format variant, but the ruleset also gets the event, so the value may depend on
     * event data.
     */
    private int getIntSeriesProperty(Event event,
            raltavio.competition.Ruleset.SeriesProperty prop,
            int defaultValue,
            int min,
            int max)
    {
        Integer v = (Integer) r.getSeriesProperty(event.getEventFormat().toSeries(),
                new EventImpl(event), prop);
        if (v == null)
            return defaultValue;
        int rv = v.intValue();
        if (rv < min || rv > max)
            throw new InvalidRulesetException("invalid " + prop + ": " + rv);
        return rv;
    }

    @Override
    public int getSeriesRounds(Event event)
    {
        // Rounds range from 0 up to the event type's maximum number of dives and default to 0 when
        // the ruleset gives none.
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.NUMBER_OF_DIVES,
                0,
                0,
                event.getEventType().getMaxDives());
    }

    @Override
    public int getSeriesRounds(EventFormat format)
    {
        return getIntSeriesProperty(format,
                raltavio.competition.Ruleset.SeriesProperty.NUMBER_OF_DIVES,
                0,
                0,
                format.eventType.getMaxDives());
    }

    @Override
    public int getSeriesDivesPerRound(Event event)
    {
        // At least one dive per round; the default is 1.
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.DIVES_PER_ROUND,
                1,
                1,
                event.getEventType().getMaxDives());
    }

    @Override
    public int getSeriesUnlimited(EventFormat format)
    {
        return getIntSeriesProperty(format,
                raltavio.competition.Ruleset.SeriesProperty.NUMBER_OF_UNLIMITED_DIVES,
                0,
                0,
                format.eventType.getMaxDives());
    }

    @Override
    public int getSeriesUnlimited(Event event)
    {
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.NUMBER_OF_UNLIMITED_DIVES,
                0,
                0,
                event.getEventType().getMaxDives());
    }

    @Override
    public int getSeriesLimited(EventFormat format)
    {
        return getIntSeriesProperty(format,
                raltavio.competition.Ruleset.SeriesProperty.NUMBER_OF_LIMITED_DIVES,
                0,
                0,
                format.eventType.getMaxDives());
    }
    
    @Override
    public int getSeriesLimited(Event event)
    {
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.NUMBER_OF_LIMITED_DIVES,
                0,
                0,
                event.getEventType().getMaxDives());
    }
    
    @Override
    public int getSeriesDDLimit(Event event)
    {
        // Packs the DD limit with the integral part in the low bits and the fractional part
        // shifted left by 8. A missing limit gives 0.
        raltavio.competition.DD ddl = (raltavio.competition.DD) r.getSeriesProperty(event.getEventFormat().toSeries(), new EventImpl(event),
                raltavio.competition.Ruleset.SeriesProperty.DD_LIMIT);
        if (ddl == null)
        {
            return 0;
        }
        return ddl.getIntegralPart()
                | (ddl.getFractionalPart())<<8;
    }

    @Override
    public int getSeriesQualify(Event event)
    {
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS,
                0,
                0,
                Integer.MAX_VALUE);
    }

    @Override
    public int getSeriesMinAge(Event event)
    {
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.MIN_AGE,
                0,
                0,
                Integer.MAX_VALUE);
    }

    @Override
    public int getSeriesMaxAge(Event event)
    {
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.MAX_AGE,
                0,
                0,
                Integer.MAX_VALUE);
    }

    @Override
    public int getSeriesPrintOrder(Event event)
    {
        return getIntSeriesProperty(event,
                raltavio.competition.Ruleset.SeriesProperty.PRINT_SORT_ORDER,
                0,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE);
    }

    @Override
    public int getSeriesLimitedMask(Event event)
    {
        // Builds a bit mask of limited dives where dive index i sets bit i+1, so bit 0 is never
        // set. For example, if indices 0 and 2 are limited, the mask is 2|8 = 10. Only indices
        // below the event type's maximum number of dives are checked.
        raltavio.competition.Ruleset.LimitedDives l = (raltavio.competition.Ruleset.LimitedDives) r.getSeriesProperty(event.getEventFormat().toSeries(),
            new EventImpl(event),
            raltavio.competition.Ruleset.SeriesProperty.LIMITED_DIVES);
        if (l == null)
            return 0;
        int rv = 0;
        for (int i=0; i<event.getEventType().getMaxDives(); i++)
        {
            if (l.isLimited(i))
            {
                rv |= 1<<(i+1);
            }
        }
        return rv;
    }

    @Override
    public int getSeriesLimitedMask(EventFormat format)
    {
        // Same mask as the event variant, built from the format alone with a null event.
        raltavio.competition.Ruleset.LimitedDives l = (raltavio.competition.Ruleset.LimitedDives) r.getSeriesProperty(format.toSeries(),
            null,
            raltavio.competition.Ruleset.SeriesProperty.LIMITED_DIVES);
        if (l == null)
            return 0;
        int rv = 0;
        for (int i=0; i<format.eventType.getMaxDives(); i++)
        {
            if (l.isLimited(i))
            {
                rv |= 1<<(i+1);
            }
        }
        return rv;
    }

    @Override
    public DiveHeight getSeriesHeight(Event event)
    {
        Height h = (Height) r.getSeriesProperty(event.getEventFormat().toSeries(),
                new EventImpl(event),
                raltavio.competition.Ruleset.SeriesProperty.DEFAULT_HEIGHT);
        // The ruleset's Height, which may be null if none is set, is passed straight to
        // DiveHeight.valueOf for conversion.
        return DiveHeight.valueOf(h);
    }

    @Override
    public DiveDescr parseDiveString(Event event, Dive dive, String str)
    {
        // The ruleset parses the text; the dive argument is not used.
        return new DiveDescr(r.parseDive(new EventImpl(event), str));
    }

    @Override
    public String getResultClass(Event event, Diver diver)
    {
        return r.getResultClass(new EventImpl(event), new DiverImpl(diver));
    }
    
    
    @Override
    public String getDiveListName(Event event, int dlType)
    {
        return r.getAlternativeDiveListName(new EventImpl(event), dlType);
    }

    @Override
    public List<DiveListType> getDiveListTypes(Event event)
    {
        EventImpl eventImpl = new EventImpl(event);
        // A null array of alternative dive list identifiers means none exist, and a new empty list
        // is returned.
        int[] types = r.getAlternativeDiveListIdentifiers(eventImpl);
        if (types == null)
        {
            return new ArrayList<>();
        }
        List<DiveListType> rv = new ArrayList<DiveListType>();
        for(int i=0; i<types.length; i++)
        {
            // Each identifier is paired with the name the ruleset gives it, reusing the same event
            // adapter.
            rv.add(new DiveListType(types[i], r.getAlternativeDiveListName(eventImpl, types[i])));
        }
        return rv;
    }
    
    @Override
    public boolean hasSimpleResults(Event event)
    {
        Boolean v = (Boolean) r.getSeriesProperty(event.getEventFormat().toSeries(),
                new EventImpl(event),
                raltavio.competition.Ruleset.SeriesProperty.SIMPLE_RESULTS);
        // A missing SIMPLE_RESULTS property counts as false.
        if (v != null)
            return v;
        return false;
    }

    @Override
    public void calculateDD(Event event, Dive dive, int[] rv)
    {
        // For syncro events rv must hold at least three entries and receives the three DD values
        // the ruleset returns. Otherwise only rv[0] is written and the other entries are left as
        // they were.
        if (event.isSyncro())
        {
            raltavio.competition.DD[] dd = r.calculateDD(
                    (raltavio.competition.Event) new EventImpl(event),
                    (SyncroDive) new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive)));
            rv[0] = DD.valueOf(dd[0]);
            rv[1] = DD.valueOf(dd[1]);
            rv[2] = DD.valueOf(dd[2]);
        }
        else
        {
            raltavio.competition.DD dd = r.calculateDD(new EventImpl(event), new DiveImpl(dive));
            rv[0] = DD.valueOf(dd);
        }
    }

    @Override
    public void calculateDive(Event event, Dive dive, int[] rv)
    {
        Result[] result;
        if (event.isSyncro())
        {
            result = r.calculateResult(new EventImpl(event),
                    new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive)));
        }
        else 
        {
            result = r.calculateResult(new EventImpl(event), new DiveImpl(dive));
        }
        // Packs two results. rv[0] has its fractional part shifted by 8 and rv[1] by 16, so
        // callers must unpack the two entries differently. A null result array sets both to 0.
        if (result != null)
        {
            rv[0] = result[0].getIntegralPart()
                    | result[0].getFractionalPart()<<8;
            rv[1] = result[1].getIntegralPart()
                    | result[1].getFractionalPart()<<16;
        }
        else
        {
            rv[0] = 0;
            rv[1] = 0;
        }
    }
    
    @Override
    public CheckResult checkDiver(Event event, Diver diver)
    {
        // The ruleset's diver check result is converted wholesale by CheckResult.valueOf.
        raltavio.competition.Ruleset.DiverCheckResult result = r.checkDiver(new EventImpl(event),
                new DiverImpl(diver));
        return CheckResult.valueOf(result);
    }

    @Override
    @SuppressWarnings("deprecation")
    public CheckResult checkDiveList(Event event,
            Diver diver,
            DiveList diveList)
    {
        raltavio.competition.Ruleset.DiverCheckResult result;
        // Checks the diver against the alternative dive list type stored on the dive list. The
        // ruleset's status is then mapped to the program's DiverStatus, with a DiverStatus2 detail
        // for the specific list faults.
        result = r.checkAlternativeDiveList(new EventImpl(event),
                new DiverImpl(diver), diveList.getType());
        // A null check result is treated as OK.
        if (result == null)
        {
            return new CheckResult(DiverStatus.OK);
        }
        switch (result.status)
        {
            case OK:
                return new CheckResult(DiverStatus.OK);
            case INVALID_AGE:
                return new CheckResult(DiverStatus.ILLEGAL_AGE);
            case INVALID_DIVELIST:
                return new CheckResult(DiverStatus.INVALID_DIVELIST,
                        null,
                        result.diveNumber,
                        result.reason);
            case INVALID_DIVELIST_EXCEEDS_DD_LIMIT:
                return new CheckResult(DiverStatus.TOO_HIGH_DD,
                        null,
                        result.diveNumber,
                        result.reason);
            case INVALID_DIVELIST_TOO_FEW_DIVES:
                return new CheckResult(DiverStatus.INVALID_DIVELIST,
                        DiverStatus2.TOO_FEW_DIVES,
                        result.diveNumber,
                        result.reason);
            case INVALID_DIVELIST_TOO_MANY_DIVES:
                return new CheckResult(DiverStatus.INVALID_DIVELIST,
                        DiverStatus2.TOO_MANY_DIVES,
                        result.diveNumber,
                        result.reason);
            case INVALID_DIVELIST_SAME_DIVE:
                return new CheckResult(DiverStatus.INVALID_DIVELIST,
                        DiverStatus2.SAME_DIVES,
                        result.diveNumber,
                        result.reason);
            case INVALID_DIVELIST_WRONG_HEIGHT:
                return new CheckResult(DiverStatus.INVALID_DIVELIST,
                        DiverStatus2.INVALID_HEIGHT,
                        result.diveNumber,
                        result.reason);
            case INVALID_DIVELIST_TOO_FEW_GROUPS:
                return new CheckResult(DiverStatus.INVALID_DIVELIST, 
                        DiverStatus2.TOO_FEW_GROUPS,
                        result.diveNumber, 
                        result.reason);
            case INVALID_DIVELIST_TOO_FEW_LIMITED_GROUPS:
                return new CheckResult(DiverStatus.INVALID_DIVELIST, 
                        DiverStatus2.TOO_FEW_GROUPS_LIMITED,
                        result.diveNumber, 
                        result.reason);
            case INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS:
                return new CheckResult(DiverStatus.INVALID_DIVELIST, 
                        DiverStatus2.TOO_FEW_GROUPS_UNLIMITED,
                        result.diveNumber, 
                        result.reason);
            // A status not listed above throws IllegalStateException with its name, so new ruleset
            // statuses must be added here.
            default:
                throw new IllegalStateException(result.status.name());
        }
    }

    @Override
    public List<DiveListDive> getDiveList(Event event)
    {
        EventImpl eventImpl = new EventImpl(event);
        // Preset dives from the ruleset; null means none, and an empty list is returned.
        List<raltavio.competition.Ruleset.PresetDive> dives = r.getPresetDives(eventImpl);
        if (dives == null)
        {
            return Collections.emptyList();
        }
        List<DiveListDive> rv = new ArrayList<>(dives.size());
        for (raltavio.competition.Ruleset.PresetDive dive: dives)
        {
            // The dive code text is produced only when the preset names a dive, by wrapping it in
            // a DummyDive. Height and DD are shown through toString, and each missing part stays
            // null.
            rv.add(new DiveListDive(
                    dive.diver, 
                    dive.position, 
                    dive.dive == null 
                        ? null 
                        : r.diveToString(eventImpl, new DummyDive(dive.diver, dive.dive, dive.position)), 
                    dive.height == null ? null : dive.height.toString(), 
                    dive.dd == null ? null : dive.dd.toString()));
        }
        return rv;
    }

    @Override
    public void setEventProperty(Event event, int propId)
    {
        // Tells the ruleset that an event property has changed; this class returns nothing and
        // keeps no state of its own here.
        r.eventPropertyValueChanged(new EventImpl(event), propId);
    }

    @Override
    public void setDiverProperty(Event event, Diver diver, int propId)
    {
        r.diverPropertyValueChanged(new EventImpl(event),
                new DiverImpl(diver), propId);
    }

    @Override
    public boolean nextPhase(Event event)
    {
        // Returns true only if the ruleset started at least one new event. Both a null and an
        // empty array mean no next phase was started.
        raltavio.competition.Event[] events = r.startNextPhase(new EventImpl(event));
        if (events == null)
            return false;
        if (events.length > 0)
            return true;
        return false;
    }

    @Override
    public boolean checkJudges(Event event)
    {
        return r.checkJudges(new EventImpl(event));
    }

    @Override
    public int getDiverDifference(Event event,
            Diver diver1,
            Diver toDiver)
    {
        // Without a next dive for diver1 there is nothing to compute, and 255 is returned.
        Dive nextDive = cc.getDiverCtrl().getNextDive(diver1, event);
        if (nextDive == null)
            return 255;
        // The ruleset gets toDiver, then diver1, then diver1's next dive. A null award gives 255;
        // otherwise the award is packed as half points like the effective judge awards, for
        // example 6.5 gives 13.
        raltavio.competition.Award award = r.calculateRequiredAward(new EventImpl(event),
            new DiverImpl(toDiver), new DiverImpl(diver1), new DiveImpl(nextDive));
        if (award == null)
            return 255;
        int i = award.getIntegralPart();
        int f = award.getFractionalPart();
        return i<<1 | (f==5?1:0);
    }

    @Override
    public int[] analyseSyncroResults(Event event, Dive dive)
    {
        Result[] rv;
        // NoSuchMethodError is thrown at link time when the loaded ruleset class lacks this
        // method. It is handled like a null answer, which returns three zeros.
        try
        {
            rv = r.calculateSyncroResults(new EventImpl(event), new DiveImpl(dive));
        }
        catch (NoSuchMethodError ex)
        {
            rv = null;
        }
        if (rv == null)
        {
            return new int[] {0, 0, 0};
        }
        // Expects at least three Result values and converts each with ResultNum.valueOf.
        return new int[] {
            ResultNum.valueOf(rv[0]),
            ResultNum.valueOf(rv[1]),
            ResultNum.valueOf(rv[2])
        };
    }

    @Override
    public int calculateAwardResult(Event event, int dd, int award)
    {
        // 255 marks a missing DD or award; either one gives a result of 0 without asking the
        // ruleset.
        if (dd == 255)
            return 0;
        if (award == 255)
            return 0;
        
        // Unpacks the arguments. The award is half points: 15 gives Award(7, 5). The DD has its
        // integral part in the low nibble and its fractional part in the bits above: 0x52 gives
        // DD(2, 5). The result is packed with the fractional part shifted by 16.
        Result rv = r.analyseAwardResult(new EventImpl(event),
            new raltavio.competition.Award(award>>1, (award&1)*5), new raltavio.competition.DD(dd&0xf, dd>>4));
        if (rv != null)
        {
            return rv.getIntegralPart()
                    | rv.getFractionalPart()<<16;
        }
        // A null result is treated as a broken ruleset and throws InvalidRulesetException.
        throw new InvalidRulesetException("null return from analyseAwardResult");
    }

    @Override
    public int calculateTechnicalAwardResult(Event event, int dd, int award)
    {
        // The same 255 sentinels as calculateAwardResult short-circuit to 0.
        if (dd == 255)
            return 0;
        if (award == 255)
            return 0;
        
        // Same unpacking and packing as calculateAwardResult, but asks the ruleset for the
        // technical result.
        Result rv = r.analyseAwardTechResult(new EventImpl(event),
            new raltavio.competition.Award(award>>1,  (award&1)*5), new raltavio.competition.DD(dd&0xf, dd>>4));
        if (rv != null)
        {
            return rv.getIntegralPart()
                    | rv.getFractionalPart()<<16;
        }
        throw new InvalidRulesetException("null return from analyseAwardResult");
    }

    @Override
    public int calculateSyncroAwardResult(Event event, int dd, int award)
    {
        // The same 255 sentinels as calculateAwardResult short-circuit to 0.
        if (dd == 255)
            return 0;
        if (award == 255)
            return 0;
        
        // Same unpacking and packing as calculateAwardResult, but asks the ruleset for the syncro
        // result.
        Result rv = r.analyseAwardSyncroResult(new EventImpl(event),
            new raltavio.competition.Award(award>>1,  (award&1)*5), new raltavio.competition.DD(dd&0xf, dd>>4));
        if (rv != null)
        {
            return rv.getIntegralPart()
                    | rv.getFractionalPart()<<16;
        }
        throw new InvalidRulesetException("null return from analyseAwardResult");
    }

    @Override
    public boolean isPhaseResultSignificant(EventFormat format, int phase)
    {
        // The ruleset gives an int array of significant phase ids. The phase counts as significant
        // only if it appears in that array, and a missing array means no phase is significant.
        int[] v = (int[]) r.getSeriesProperty(format.toSeries(),
                null,
                raltavio.competition.Ruleset.SeriesProperty.PHASE_RESULT_SIGNIFICANT);
        if (v != null)
        {
            for (int cmp: v)
            {
                if (phase == cmp)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    @Override
    public int getDiveListTypeOfPhase(EventFormat series, int phase)
    {
        // Returns the ruleset's alternative dive list id for the given phase of this format,
        // unchanged.
        return r.getAlternativeDiveListIdOfPhase(series.toSeries(), phase);
    }
    
    @Override
    public String getResultsLinkId(Event event)
    {
        // The link id is returned as the ruleset gives it, including null when the property is not
        // set.
        String v = (String) r.getSeriesProperty(event.getEventFormat().toSeries(), 
                new EventImpl(event), 
                raltavio.competition.Ruleset.SeriesProperty.RESULTS_LINK_ID);
        return v;
    }
}
