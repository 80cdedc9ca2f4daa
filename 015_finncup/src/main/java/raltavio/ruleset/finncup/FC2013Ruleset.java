/*
 * Scores diving events under a cup ruleset whose per-series settings come from a map of SeriesSpec
 * objects keyed by series, and most public methods look up the event's spec first. Standard dive
 * numbers go to the base class and to the FINA 2009 or 2013 tables, chosen by finaVersion. A
 * ruleset-specific kaato dive is parsed, named and given its own DD here. Series with a DD bonus
 * let each diver carry an editable bonus per dive as context properties. calculateDD adds that
 * bonus, diverPropertyValueChanged triggers recalculation, and checkDiver rejects totals above an
 * age-based maximum.
 */
package raltavio.ruleset.finncup;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.Award;
import raltavio.competition.CompetitionContext;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Participant;
import raltavio.competition.Property;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;
import raltavio.competition.fina.FINA2009;
import raltavio.competition.fina.FINA2013;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class FC2013Ruleset extends AbstractRuleset
{
    /**
     * Tag stored as the first ruleset-specific value of a non-standard DiveNumber to mark it as a
     * kaato dive.
     */
    private static final int DIVE_NUMBER_KAATO = 1;
    
    /**
     * Ids of the event properties built by getEventProperties.
     */
    private static final int PROP_MAX_HEIGHT = 1;
    private static final int PROP_REQ_GROUPS = 2;
    private static final int PROP_UNLIM_DIVES = 3;
    private static final int PROP_LIM_DIVES = 4;
    private static final int PROP_DD_LIMIT = 5;
    private static final int PROP_MAX_AGE = 6;
    
    /**
     * Diver property ids: 30 and 31 are the two totals shown per diver, and the per-dive bonus ids
     * start at 33, so dive index i uses 33 + i.
     */
    private static final int DPROP_DD_BONUS_MAX = 30;
    private static final int DPROP_DD_BONUS = 31;
    private static final int DPROP_DD_BONUS1 = 33;
    
    private final CompetitionContext cc;
    private final Map<Series, SeriesSpec> seriesList;
    /**
     * Any value above 2009 switches DD, sums and effective awards to FINA2013; judge checks and
     * synchro DD combination use FINA2009 regardless.
     */
    private final int finaVersion;
    
    
    FC2013Ruleset(final CompetitionContext cc, final Map<Series, SeriesSpec> seriesList, final int finaVersion)
    {
        this.cc = cc;
        this.seriesList = seriesList;
        this.finaVersion = finaVersion;
    }
    
    
    private String getString(final String key)
    {
        // Looks the key up in the package's strings bundle for the context's locale; a missing key
        // raises MissingResourceException.
        return ResourceBundle.getBundle("raltavio.ruleset.finncup.strings", cc.getLocale()).getString(key);
    }
    
    
    
    @Override
    protected CompetitionContext getCompetitionContext()
    {
        return cc;
    }
    
    
    @Override
    public boolean isSeriesSupported(final Series series)
    {
        return seriesList.containsKey(series);
    }
    
    
    @Override
    public Collection<Series> getSeriesList()
    {
        return seriesList.keySet();
    }
    
    
    private SeriesSpec getFCSeriesSpec(final Series series)
    {
        return seriesList.get(series);
    }
    
    
    @Override
    public String getSeriesName(final Series series)
    {
        final SeriesSpec ss = getFCSeriesSpec(series);
        if (ss != null)
            return ss.name;
        return null;
    }
    
    
    @Override
    public int getCompetitionPhaseGroupId(final Series series)
    {
        // Every series has a single phase group, id 0, and that group has no name.
        return 0;
    }


    @Override
    public String getCompetitionPhaseGroupName(final Series series, final int groupId)
    {
        return null;
    }
    
    
    @Override
    public DiveNumber parseDive(final Event event, final String diveCode)
    {
        final SeriesSpec ss = getFCSeriesSpec(event.getSeries());
        if (ss == null)
            return null;
        
        // The code is upper-cased here, and this upper-cased code, not the original, is also what
        // reaches the base parser, so lower-case input arrives there in upper case.
        final String dive = diveCode.toUpperCase();
        // Only series that allow kaato accept it, and only as exactly four characters: direction 1
        // or 2, then 'K1', then a position letter, as in '2K1B'.
        if (ss.kaatoAllowed && (dive.startsWith("1K1") || dive.startsWith("2K1")) && dive.length() == 4)
        {
            final DiveNumber.Position pos;
            try
            {
                // An unknown position letter makes the whole code unparseable and returns null,
                // rather than falling back to the base parser.
                pos = DiveNumber.Position.valueOf(dive.charAt(3));
            }
            catch (final IllegalArgumentException ex)
            {
                return null;
            }
            final DiveNumber dn = new DiveNumber();
            // Stores the kaato tag, the direction digit and the position letter as character
            // codes; fcDiveToString and fcDiveToText read them back in that order, so '2K1B' is
            // rebuilt unchanged.
            dn.setRulesetSpecific(DIVE_NUMBER_KAATO, dive.charAt(0), pos.getLetter(), 0);
            return dn;
        }
        
        return super.parseDive(event, dive);
    }
    
    
    private String fcDiveToString(final DiveNumber dive)
    {
        if (dive.getRulesetSpecificData1() == DIVE_NUMBER_KAATO)
            return (char)dive.getRulesetSpecificData2() + "K1" + (char)dive.getRulesetSpecificData3();
        return null;
    }

    
    private String fcDiveToText(final DiveNumber dive)
    {
        // Gives a fixed name for direction 1 or 2 with positions A to D; any other combination, or
        // a non-kaato dive, yields null.
        if (dive.getRulesetSpecificData1() == DIVE_NUMBER_KAATO)
        {
            if (dive.getRulesetSpecificData2() == '1')
            {
                if (dive.getRulesetSpecificData3() == 'A')
                    return "Eteen kaato suorana";
                if (dive.getRulesetSpecificData3() == 'B')
                    return "Eteen kaato taittaen";
                if (dive.getRulesetSpecificData3() == 'C')
                    return "Eteen kaato kerien";
                if (dive.getRulesetSpecificData3() == 'D')
                    return "Eteen kaato";
                return null;
            }
            if (dive.getRulesetSpecificData2() == '2')
            {
                if (dive.getRulesetSpecificData3() == 'A')
                    return "Taakse kaato suorana";
                if (dive.getRulesetSpecificData3() == 'B')
                    return "Taakse kaato taittaen";
                if (dive.getRulesetSpecificData3() == 'C')
                    return "Taakse kaato kerien";
                if (dive.getRulesetSpecificData3() == 'D')
                    return "Taakse kaato";
                return null;
            }
            return null;
        }
        return null;
    }
    

    @Override
    public String diveToString(final Event event, final Dive dive)
    {
        final DiveNumber dn = dive.getDive();
        if (dn == null)
            return null;
        if (dn.isStandard())
            return super.diveToString(event, dive);
        return fcDiveToString(dn);
    }
    
    
    @Override
    public String diveToString(final Event event, final SyncroDive dive)
    {
        // For a synchro dive, whether the base class handles it is decided by the second diver's
        // dive number alone.
        final DiveNumber dn = dive.getDive2();
        if (dn == null)
            return null;
        if (dn.isStandard())
            return super.diveToString(event, dive);
        return fcDiveToString(dn);
    }

    
    @Override
    public String diveToText(final Event event, final Dive dive)
    {
        final DiveNumber dn = dive.getDive();
        if (dn == null)
            return null;
        if (dn.isStandard())
            return super.diveToText(event, dive);
        return fcDiveToText(dn);
    }

    
    @Override
    public String diveToText(final Event event, final SyncroDive dive)
    {
        final DiveNumber dn = dive.getDive2();
        if (dn == null)
            return null;
        if (dn.isStandard())
            return super.diveToText(event, dive);
        return fcDiveToText(dn);
    }

    
    private Height fcMapDDHeight(final SeriesSpec ss, Height height)
    {
        // Series flagged platform3 price 3 m dives with the 5 m values; every other series and
        // height passes through unchanged.
        if (ss.platform3 && height == Height.HEIGHT_3)
            return Height.HEIGHT_5;
        return height;
    }
    
    
    private DD fcCalculateDD(final SeriesSpec ss, final DiveNumber dive, Height height)
    {
        // Height is mapped before anything else, so every DD below, whether FINA or kaato, sees
        // the mapped height.
        height = fcMapDDHeight(ss, height);
        
        if (dive == null)
            return null;
        
        if (dive.isStandard())
        {
            // With specialNoSomersaultsDD, dives without somersaults skip the FINA tables and get
            // fixed DDs: front 0.6 straight, 0.8 pike, 0.7 tuck; back 0.7, 0.9, 0.8; any other
            // direction or position has no DD.
            if (ss.specialNoSomersaultsDD && dive.getSomersaults() == 0)
            {
                if (dive.getDirection() == DiveNumber.Direction.FRONT)
                {
                    if (dive.getPosition() == DiveNumber.Position.STRAIGHT)
                        return new DD(0, 6);
                    if (dive.getPosition() == DiveNumber.Position.PIKE)
                        return new DD(0, 8);
                    if (dive.getPosition() == DiveNumber.Position.TUCK)
                        return new DD(0, 7);
                    return null;
                }
                if (dive.getDirection() == DiveNumber.Direction.BACK)
                {
                    if (dive.getPosition() == DiveNumber.Position.STRAIGHT)
                        return new DD(0, 7);
                    if (dive.getPosition() == DiveNumber.Position.PIKE)
                        return new DD(0, 9);
                    if (dive.getPosition() == DiveNumber.Position.TUCK)
                        return new DD(0, 8);
                    return null;
                }
                return null;
            }
            else if (finaVersion > 2009)
                return FINA2013.calculateDD(dive, height);
            else
                return FINA2009.calculateDD(dive, height);
        }

        // Kaato: 1.0 from the 3 m springboard, 1.2 from a platform (a 3 m platform maps to 5 m above);
        // none from 1 m or 10 m, where LevelDiveValidator refuses it
        if (dive.getRulesetSpecificData1() == DIVE_NUMBER_KAATO)
        {
            // Trace: in a series without platform3, 3 m stays 3 m and returns 1.0 here; in a
            // platform3 series, 3 m has already become 5 m and reaches the 1.2 branch.
            if (height == Height.HEIGHT_3)
                return new DD(1, 0);
            if (height == Height.HEIGHT_3 || height == Height.HEIGHT_5 || height == Height.HEIGHT_7)
                return new DD(1, 2);
            return null;
        }
        
        return null;
    }
    
    
    @Override
    public DD calculateDD(final Event event, final Dive dive)
    {
        final SeriesSpec ss = getFCSeriesSpec(event.getSeries());
        
        // Without a base DD, or when the series has no bonus, the FINA or kaato value is returned
        // unchanged.
        DD dd = fcCalculateDD(ss, dive.getDive(), dive.getHeight());
        if (dd == null || !ss.ddBonus)
            return dd;
        
        //  Add diver-specific DD bonus.
        final Diver diver = cc.getDiver(event, dive);
        // The bonus is read from the per-dive property at 33 plus the dive's position. The Result
        // fraction is in hundredths while DD keeps tenths, so dividing by 10 turns a bonus of 0.20
        // into DD 0.2 and drops any hundredths digit.
        final Result r = (Result)cc.getPropertyValue(diver, DPROP_DD_BONUS1 + dive.getPosition());
        if (r != null)
            dd = dd.add(new DD(r.getIntegralPart(), r.getFractionalPart() / 10));
        
        return dd;
    }
    
    
    @Override
    public DD[] calculateDD(final Event event, final SyncroDive dive)
    {
        final SeriesSpec ss = getFCSeriesSpec(event.getSeries());
        
        // Each diver's DD comes from that diver's own dive number and height, and no diver bonus
        // is added for synchro.
        final DD dd1 = fcCalculateDD(ss, dive.getDive(), dive.getHeight());
        final DD dd2 = fcCalculateDD(ss, dive.getDive2(), dive.getHeight2());
        

        // The array is combined DD, then diver 1 DD, then diver 2 DD; the combined entry is null
        // when either part has no DD.
        if (dd1 == null || dd2 == null)
            return new DD[]{ null, dd1, dd2 };
    
        // In series with syncroDDLimited, dives at position 1 or lower get a fixed combined DD of
        // 2.0, whatever the individual DDs are.
        if (ss.syncroDDLimited && (dive.getPosition() <= 1))
            return new DD[]{ new DD(2, 0), dd1, dd2 };
            
        // Otherwise the two DDs are merged by the FINA2009 synchro rule, even when finaVersion is
        // newer.
        return new DD[]{ FINA2009.combineSynchroDD(dd1, dd2), dd1, dd2 };
    }
    
    
    @Override
    public Result[] calculateResult(final Event event, final Dive dive)
    {
        final Result sum;
        if (finaVersion > 2009)
            sum = FINA2013.calculateSum(event, calculateEffectiveAwards(event, dive), cc.getJudgeCountA(event), true);
        else
            sum = FINA2009.calculateSum(event, calculateEffectiveAwards(event, dive), cc.getJudgeCountA(event), true);
        // The first element is the judges' sum of effective awards, and the second is that sum
        // times the DD stored on the dive.
        return new Result[]{ sum, sum.multiply(dive.getDD())};
    }
    
    
    @Override
    public Award[] calculateEffectiveAwards(final Event event, final Dive dive)
    {
        if (finaVersion > 2009)
            return FINA2013.calculateEffectiveAwards(event, dive);
        else
            return FINA2009.calculateEffectiveAwards(event, dive);
    }
    
    
    @Override
    public boolean checkJudges(final Event event)
    {
        final boolean panelled = cc.isPanelled(event);
        // The second-panel judge count is passed only for panelled events; otherwise it is 0.
        return FINA2009.checkJudges(event, panelled, cc.getJudgeCountA(event), panelled ? cc.getJudgeCountB(event) : 0);
    }
    
    
    @Override
    public Object getSeriesProperty(final Series series, final Event event, final SeriesProperty prop)
    {
        final SeriesSpec ss = getFCSeriesSpec(series);
        if (ss == null)
            return null;

        // Values not taken from the spec are fixed for this ruleset: one dive per round, no
        // qualifying divers and full results. Properties not listed yield null.
        switch (prop)
        {
            case DD_LIMIT:
                return ss.ddLimit;
            case DIVES_PER_ROUND:
                return 1;
            case LIMITED_DIVES:
                return new LimitedDives(ss.limitedDives);
            case MAX_AGE:
                return ss.maxAge;
            case NUMBER_OF_DIVES:
                return ss.limitedDives + ss.unlimitedDives;
            case NUMBER_OF_LIMITED_DIVES:
                return ss.limitedDives;
            case NUMBER_OF_UNLIMITED_DIVES:
                return ss.unlimitedDives;
            case NUMBER_OF_QUALIFYING_DIVERS:
                return 0;
            case SIMPLE_RESULTS:
                return false;
            case DEFAULT_HEIGHT:
                return ss.defaultHeight;
        }
        
        return null;
    }

    
    @Override
    public Ruleset.DiverCheckResult checkDiver(final Event event, final Diver diver)
    {
        final SeriesSpec ss = getFCSeriesSpec(event.getSeries());
        if (ss == null)
            return DiverCheckResult.OK;
        
        // calcMaxDDBonus yields zero without a birth year, so a diver with any bonus and no birth
        // year fails here, before the birth-year checks below.
        if (ss.ddBonus)
        {
            final Result max = calcMaxDDBonus(event, diver);
            final Result bonus = calcDDBonus(diver);
            if (bonus.compareTo(max) > 0)
                return new DiverCheckResult(DiverCheckStatus.INVALID_DIVELIST_EXCEEDS_DD_LIMIT, 0, "Liian iso vaikeusastebonus");
        }
        
        // Both synchro partners need a birth year; a participant that the context returns as null
        // is not checked.
        Participant p = cc.getParticipant1(diver);
        if (p != null && p.getBirthYear() == 0)
            return new DiverCheckResult(DiverCheckStatus.INVALID_AGE, 0, "Syntymävuosi puuttuu");

        if (event.isSyncro())
        {
            p = cc.getParticipant2(diver);
            if (p != null && p.getBirthYear() == 0)
                return new DiverCheckResult(DiverCheckStatus.INVALID_AGE, 0, "Syntymävuosi puuttuu");
        }

        // The remaining checks go to the base class with the series' total dive count and a new
        // validator from the spec.
        return super.checkDiver(event, diver, ss.limitedDives + ss.unlimitedDives, ss.newDiveValidator());
    }
    
    
    @Override
    public String getResultClass(final Event event, final Diver diver)
    {
        final SeriesSpec ss = getFCSeriesSpec(event.getSeries());
        if (ss == null)
            return null;

        if (ss.upgradeLimit != null)
        {
            final Result result = diver.getResult();
            // A result at or above the upgrade limit is classed as reaching it; below it, the
            // class is the result as a rounded percentage of the limit.
            if (result.compareTo(ss.upgradeLimit) >= 0)
                return "RAJA";
            
            // Both values are scaled to integers so the division yields a whole percent: limit
            // 200.00 gives 20000 and result 150.50 gives 1505000. Then 1505000 / 20000 = 75 with
            // remainder 5000, below half of 20000, so the class is '75%'; a remainder of half or
            // more rounds up.
            int limitInt = ss.upgradeLimit.getIntegralPart() * 100 + ss.upgradeLimit.getFractionalPart();
            final int resultInt = result.getIntegralPart() * 10000 + result.getFractionalPart() * 100;
            int perc = resultInt / limitInt;
            if (resultInt % limitInt >= (limitInt >> 1))
                ++perc;
            
            return perc + "%";
        }
        
        return null;
    }
    
    
    @Override
    public List<Property> getEventProperties(final Event event)
    {
        final SeriesSpec series = getFCSeriesSpec(event.getSeries());
        final List<Property> rv = new ArrayList<>();
        if (series == null)
            return rv;

        Property p;
        
        // Properties are added in a fixed order, each only when the series sets it; an absent spec
        // gives an empty list.
        if (series.maxAge > 0)
        {
            p = new Property(PROP_MAX_AGE);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_AGE));
            p.setValue(series.maxAge);
            rv.add(p);
        }
        
        if (series.limitedDives > 0)
        {
            p = new Property(PROP_LIM_DIVES);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_LIMITED_DIVES));
            p.setValue(series.limitedDives);
            rv.add(p);
        }

        if (series.ddLimit != null)
        {
            p = new Property(PROP_DD_LIMIT);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_DD_LIMIT));
            // The DD limit is shown as a Result, whose fraction has two digits, so the DD tenths
            // are scaled by 10: a limit of 1.8 becomes 1.80.
            p.setValue(new Result(series.ddLimit.getIntegralPart(), series.ddLimit.getFractionalPart() * 10));
            rv.add(p);
        }

        if (series.unlimitedDives > 0)
        {
            p = new Property(PROP_UNLIM_DIVES);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_UNLIMITED_DIVES));
            p.setValue(series.unlimitedDives);
            rv.add(p);
        }
        
        if (series.requiredGroups > 0)
        {
            p = new Property(PROP_REQ_GROUPS);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_NUMBER_OF_REQUIRED_GROUPS));
            p.setValue(series.requiredGroups);
            rv.add(p);
        }
        
        if (series.maxHeight != null)
        {
            p = new Property(PROP_MAX_HEIGHT);
            p.setName(cc.getString(CompetitionContext.StockString.PROPERTY_MAX_HEIGHT));
            // Max height is shown as the context's string for the height's key.
            p.setValue(cc.getString(series.maxHeight.string));
            rv.add(p);
        }

        return rv;
    }

    
    @Override
    public List<Property> getDiverProperties(final Event event, final Diver diver)
    {
        final SeriesSpec series = getFCSeriesSpec(event.getSeries());
        final List<Property> rv = new ArrayList<>();
        if (series == null || !series.ddBonus)
            return rv;
        
        // One editable bonus per dive, with ids from 33 on; an unset bonus shows as zero.
        // diverPropertyValueChanged handles these ids by recalculating the DD of the matching
        // dive.
        for (int i = 0; i < series.unlimitedDives + series.limitedDives; ++i)
        {
            final Property p = new Property(DPROP_DD_BONUS1 + i);
            p.setName("Vaikeusastelisä, hyppy " + (i + 1));
            p.setChangeNotifyRequired(true);
            p.setEditable(true);
            final Result r = (Result)cc.getPropertyValue(diver, p.getId());
            if (r == null)
                p.setValue(Result.ZERO);
            else
                p.setValue(r);
            rv.add(p);
        }
        
        // getDiverPropertyValue computes the values of these two totals from the per-dive bonuses
        // and the diver's age; zero is only their initial value here.
        Property p = new Property(DPROP_DD_BONUS);
        p.setName("Vaikeusastebonus yhteensä");
        p.setDynamic(true);
        p.setValue(Result.ZERO);
        rv.add(p);
        
        p = new Property(DPROP_DD_BONUS_MAX);
        p.setName("Vaikeusastebonus max");
        p.setDynamic(true);
        p.setValue(Result.ZERO);
        rv.add(p);

        return rv;
    }

    
    @Override
    public void diverPropertyValueChanged(final Event event, final Diver diver, final int pid)
    {
        final SeriesSpec series = getFCSeriesSpec(event.getSeries());
        if (series == null || !series.ddBonus)
            return;
        
        // Only ids 33 to 43 map to dive indexes 0 to 10; the total ids 30 and 31 give negative
        // indexes and are ignored.
        final int diveIndex = pid - DPROP_DD_BONUS1;
        if (diveIndex < 0 || diveIndex > 10)
            return;
        
        final Dive dive = cc.getDive(event, diver, diveIndex);
        cc.recalculateDD(event, diver, dive);
    }
    
    
    @Override
    public Object getDiverPropertyValue(final Event event, final Diver diver, final int pid)
    {
        if (pid == DPROP_DD_BONUS)
        {
            return calcDDBonus(diver);
        }
        else if (pid == DPROP_DD_BONUS_MAX)
        {
            return calcMaxDDBonus(event, diver);
        }
        return null;
    }
    
    
    private Result calcMaxDDBonus(final Event event, final Diver diver)
    {
        // The maximum depends only on the first participant's age in the event's start year, or in
        // the current year when there is no start date. A missing participant or birth year gives
        // zero.
        final Participant p = cc.getParticipant1(diver);
        if (p != null)
        {
            final int birthYear = p.getBirthYear();
            if (birthYear > 0)
            {
                final Calendar cal = Calendar.getInstance();
                if (event.getStartDate() != null) cal.setTime(event.getStartDate());
                final int year = cal.get(Calendar.YEAR);
                final int age = year - birthYear;
                if (age >= 30)
                {
                    // Two tenths per full five years above 25, from age 30 on: age 30 gives
                    // (5/5)*2 = 2, so 0.20; age 42 gives (17/5)*2 = 6, so 0.60. The Result
                    // fraction is in hundredths, hence (b % 10) * 10.
                    final int b = ((age - 25) / 5) * 2;
                    return new Result(b / 10, (b % 10) * 10);
                }
            }
        }
        
        return Result.ZERO;
    }
    
    
    private Result calcDDBonus(final Diver diver)
    {
        // Sums all 11 possible per-dive bonus ids, 33 to 43, whatever the series' dive count, and
        // skips unset ones.
        Result r = Result.ZERO;
        for (int i = 0; i < 11; ++i)
        {
            final Result b =  (Result)cc.getPropertyValue(diver, DPROP_DD_BONUS1 + i);
            if (b != null)
                r = r.add(b);
        }

        return r;
    }

}
