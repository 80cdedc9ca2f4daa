/*
 * Holds one user-defined series: the settings for an event phase, its result classes,
 * ruleset-specific dives, dive list rules and default dives, all in public fields. Several
 * optional settings are boxed so that null can stand for the default; their setters write null for
 * the default value and their getters turn null back into it. The copy constructor copies every
 * nested list and the limited-dives block element by element, so an edited copy does not change
 * its source. writeXML turns the same fields into one series element with attributes and child
 * elements.
 */
package raltavio.raltavio.userrules;

import raltavio.DCXML;
import raltavio.competition.DD;
import raltavio.competition.DiveNumber;
import raltavio.competition.Result;
import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventType;
import raltavio.raltavio.SeriesBits;
import raltavio.util.dcfl.core.Expression;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Series implements Serializable
{
    /**
     * Values for the system field; isPreliminary and isFinal treat SYSTEM_SINGLE as a single phase
     * that is always the final.
     */
    public static final int SYSTEM_SINGLE = 0;
    public static final int SYSTEM_TWO_PHASES = 1;
    public static final int SYSTEM_THREE_PHASES = 2;
    public static final int SYSTEM_THREE_PHASES_TWO_SEMIFINALS = 3;
    
    public static final int PHASE_SEMIFINAL = 2;
    public static final int PHASE_SEMIFINAL_A = 3;
    public static final int PHASE_SEMIFINAL_B = 4;
    
    /**
     * Stored in oneJudgeMode and written as the onejudge attribute.
     */
    public static enum OneJudgeMode {MULTIPLY, NO_MULTIPLY}

    /**
     * Holds the name of an EventType constant and is read back through EventType.valueOf; while it
     * is unset, isEventType returns false.
     */
    private String eventType;
    public int id;
    public int version;
    public int system;
    public int phase;
    public String name;
    public int rounds;
    public Boolean simpleResults;
    public Boolean threeJudgesSumAll;
    public LimitedDives limitedDives;
    public Integer minAge;
    public Integer maxAge;
    public Integer nqualify;
    public String minHeight;
    public String maxHeight;
    public List<ResultClass> resultClasses;
    public List<Dive> dives;
    public List<DefaultDive> defaultDives;
    public Boolean ddBonus;
    public Boolean carryResult;
    public Integer copyDivesCount;
    public Integer copyDivesOffset;
    public Boolean copyDivesFromPrel;
    public Integer dd20Count;
    public Integer requiredGroups;
    public Integer requiredLimitedGroups;
    public Integer requiredUnlimitedGroups;
    public Integer dupDiveMode;
    public List<DiveListRule> diveListRules;
    public String resultsLinkId;
    public OneJudgeMode oneJudgeMode;
    
    public Series()
    {
    }
    
    /**
     * Strings and boxed values are shared because they are immutable. The nested lists and the
     * limited-dives block are rebuilt so that edits on either object stay local.
     */
    public Series(Series series)
    {
        eventType = series.eventType;
        id = series.id;
        version = series.version;
        system = series.system;
        phase = series.phase;
        name = series.name;
        rounds = series.rounds;
        simpleResults = series.simpleResults;
        threeJudgesSumAll = series.threeJudgesSumAll;
        oneJudgeMode = series.oneJudgeMode;
        minAge = series.minAge;
        maxAge = series.maxAge;
        nqualify = series.nqualify;
        minHeight = series.minHeight;
        maxHeight = series.maxHeight;
        ddBonus = series.ddBonus;
        carryResult = series.carryResult;
        copyDivesCount = series.copyDivesCount;
        copyDivesOffset = series.copyDivesOffset;
        copyDivesFromPrel = series.copyDivesFromPrel;
        dd20Count = series.dd20Count;
        requiredGroups = series.requiredGroups;
        requiredLimitedGroups = series.requiredLimitedGroups;
        requiredUnlimitedGroups = series.requiredUnlimitedGroups;
        dupDiveMode = series.dupDiveMode;
        resultsLinkId = series.resultsLinkId;
        
        // A new LimitedDives is made rather than shared, because setDDLimit changes the limit in
        // place and would otherwise change both series.
        if (series.limitedDives != null)
        {
            limitedDives = new LimitedDives();
            limitedDives.limit = series.limitedDives.limit;
            limitedDives.dives = Arrays.copyOf(series.limitedDives.dives, series.limitedDives.dives.length);
        }
        
        if (series.resultClasses != null)
        {
            resultClasses = new ArrayList<ResultClass>();
            
            for (ResultClass rc : series.resultClasses)
                resultClasses.add(rc.copy());
        }
        
        if (series.dives != null)
        {
            dives = new ArrayList<Dive>();
            
            for (Dive dive : series.dives)
                dives.add(dive.copy());
        }
        
        if (series.defaultDives != null)
        {
            defaultDives = new ArrayList<DefaultDive>();
            
            for (DefaultDive dive : series.defaultDives)
                defaultDives.add(dive.copy());
        }
        
        // Each copied rule keeps the same parsedExpr reference as its source rule.
        if (series.diveListRules != null)
        {
            diveListRules = new ArrayList<DiveListRule>();
            for (DiveListRule rule : series.diveListRules)
                diveListRules.add(rule.copy());
        }
    }

    public Series copy()
    {
        return new Series(this);
    }
    
    public EventType getEventType()
    {
        return EventType.valueOf(eventType);
    }
    
    public void setEventType(EventType type)
    {
        eventType = type.name();
    }
    
    public boolean isEventType(EventType type)
    {
        return type.name().equals(eventType);
    }
    
    public boolean hasResultClasses()
    {
        return (resultClasses != null) && !resultClasses.isEmpty();
    }

    /**
     * A missing value means false. The setter stores null for false, so only true is ever kept.
     */
    public boolean isDDBonus()
    {
        if (ddBonus == null)
            return false;
        return ddBonus;
    }
    
    public void setDDBonus(boolean ddBonus)
    {
        if (!ddBonus)
            this.ddBonus = null;
        else
            this.ddBonus = ddBonus;
    }

    /**
     * A stored null reads as 0, and setDD20Count stores null for 0.
     */
    public int getDD20Count()
    {
        if (dd20Count == null)
            return 0;
        return dd20Count;
    }
    
    public void setDD20Count(int dd20Count)
    {
        if (dd20Count == 0)
            this.dd20Count = null;
        else
            this.dd20Count = dd20Count;
    }

    /**
     * A single-phase system has no preliminary; in the other systems phase 0 is the preliminary.
     */
    public boolean isPreliminary()
    {
        if (system == Series.SYSTEM_SINGLE)
            return false;
        return phase == 0;
    }

    /**
     * A single-phase system is always final; the other systems are final only when phase equals
     * EventFormat.PHASE_FINAL.
     */
    public boolean isFinal()
    {
        if (system == Series.SYSTEM_SINGLE)
            return true;
        return phase == EventFormat.PHASE_FINAL;
    }

    /**
     * A stored null reads as mode 0.
     */
    public int getDupDiveMode()
    {
        if (dupDiveMode == null)
            return 0;
        return dupDiveMode;
    }
    
    /**
     * limit is a DD value kept as text and parsed on each getDDLimit call. When set through
     * setLimitedDiveCount, dives holds the numbers 1 to n.
     */
    public static class LimitedDives implements Serializable
    {
        public String limit;
        public int[] dives;
        
        public DD getDDLimit()
        {
            return DD.valueOf(limit);
        }
    }
    
    /**
     * Returns null when no limited-dives block exists.
     */
    public DD getDDLimit()
    {
        if (limitedDives != null)
            return limitedDives.getDDLimit();
        return null;
    }
    
    public int getLimitedDiveCount()
    {
        if (limitedDives != null)
            return limitedDives.dives.length;
        return 0;
    }
    
    /**
     * Creates the block with limit "0.0" if needed, then replaces dives with 1..numDives; for
     * example, 3 gives {1, 2, 3}. rounds is raised to numDives when it is smaller but is never
     * lowered. A count of 0 leaves an empty array.
     */
    public void setLimitedDiveCount(int numDives)
    {
        if (limitedDives == null)
        {
            limitedDives = new LimitedDives();
            limitedDives.limit = "0.0";
        }
        
        limitedDives.dives = new int[numDives];
        for (int i = 0; i < numDives; ++i)
            limitedDives.dives[i] = i+1;
        
        if (numDives > rounds)
            rounds = numDives;
    }

    /**
     * A block created here gets an empty dives array, so getLimitedDiveCount returns 0 and the XML
     * shows an empty dives list. The limit is written with '.' passed to DD.toString, in the same
     * form as the "0.0" default.
     */
    public void setDDLimit(DD dd)
    {
        if (limitedDives == null)
        {
            limitedDives = new LimitedDives();
            limitedDives.dives = new int[0];
        }
        
        limitedDives.limit = dd.toString('.');
    }
    
    /**
     * Tests the id against the bits 256, 512 and 1024 through SeriesBits, in that order, and the
     * first match wins; returns null when none match.
     */
    public raltavio.competition.Series.Height getHeight()
    {
        if (SeriesBits.isSeries(id, 256))
            return raltavio.competition.Series.Height.ONE_METER;
        else if (SeriesBits.isSeries(id, 512))
            return raltavio.competition.Series.Height.THREE_METERS;
        else if (SeriesBits.isSeries(id, 1024))
            return raltavio.competition.Series.Height.PLATFORM;
        
        return null;
    }
    
    /**
     * Attributes come first in a fixed order, followed by child elements in this order:
     * limitedDives, resultClass, dive, diveListRule, defaultDive. parsedExpr is not written; only
     * the expression text and the description are.
     */
    public void writeXML(Appendable o) throws IOException
    {
        o.append("<series");
        DCXML.xmlAttribute(o, "type", eventType);
        DCXML.xmlAttribute(o, "id", id);
        DCXML.xmlAttribute(o, "v", version);
        DCXML.xmlAttribute(o, "sys", system);
        DCXML.xmlAttribute(o, "phase", phase);
        DCXML.xmlAttribute(o, "name", name);
        DCXML.xmlAttribute(o, "rounds", rounds);
        DCXML.xmlAttribute(o, "simpleResults", simpleResults);
        DCXML.xmlAttribute(o, "threeJudgesSumAll", threeJudgesSumAll);
        DCXML.xmlAttribute(o, "minAge", minAge);
        DCXML.xmlAttribute(o, "maxAge", maxAge);
        DCXML.xmlAttribute(o, "nqualify", nqualify);
        DCXML.xmlAttribute(o, "minHeight", minHeight);
        DCXML.xmlAttribute(o, "maxHeight", maxHeight);
        DCXML.xmlAttribute(o, "ddBonus", ddBonus);
        DCXML.xmlAttribute(o, "carryResult", carryResult);
        DCXML.xmlAttribute(o, "copyDivesCount", copyDivesCount);
        DCXML.xmlAttribute(o, "copyDivesOffset", copyDivesOffset);
        DCXML.xmlAttribute(o, "copyDivesFromPrel", copyDivesFromPrel);
        DCXML.xmlAttribute(o, "dd20Count", dd20Count);
        DCXML.xmlAttribute(o, "requiredGroups", requiredGroups);
        DCXML.xmlAttribute(o, "requiredLimitedGroups", requiredLimitedGroups);
        DCXML.xmlAttribute(o, "requiredUnlimitedGroups", requiredUnlimitedGroups);
        DCXML.xmlAttribute(o, "dupDiveMode", dupDiveMode);
        DCXML.xmlAttribute(o, "onejudge", oneJudgeMode);
        DCXML.xmlAttribute(o, "resultsLinkId", resultsLinkId);
        
        o.append('>');
        
        if (limitedDives != null)
        {
            o.append("<limitedDives");
            DCXML.xmlAttribute(o, "limit", limitedDives.limit);
            // The dives attribute is built by hand as a space-separated list, so {1, 2, 3} becomes
            // dives="1 2 3". A null or empty array still writes dives="".
            o.append(" dives=\"");
            if ((limitedDives.dives != null) && (limitedDives.dives.length > 0))
            {
                o.append(Integer.toString(limitedDives.dives[0]));
                for (int i = 1; i < limitedDives.dives.length; ++i)
                {
                    o.append(' ');
                    o.append(Integer.toString(limitedDives.dives[i]));
                }
            }
            o.append("\"/>");
        }
        
        if (resultClasses != null)
        {
            for (ResultClass rc : resultClasses)
            {
                o.append("<resultClass");
                DCXML.xmlAttribute(o, "result", rc.result);
                DCXML.xmlAttribute(o, "name", rc.name);
                o.append("/>");
            }
        }
        
        if (dives != null)
        {
            for (Dive dive : dives)
            {
                o.append("<dive");
                DCXML.xmlAttribute(o, "id", dive.id);
                DCXML.xmlAttribute(o, "dive", dive.dive);
                DCXML.xmlAttribute(o, "name", dive.name);
                DCXML.xmlAttribute(o, "dd1", dive.dd1);
                DCXML.xmlAttribute(o, "dd3", dive.dd3);
                DCXML.xmlAttribute(o, "dd5", dive.dd5);
                DCXML.xmlAttribute(o, "dd7", dive.dd7);
                DCXML.xmlAttribute(o, "dd10", dive.dd10);
                DCXML.xmlAttribute(o, "dd12", dive.dd12);
                DCXML.xmlAttribute(o, "dd15", dive.dd15);
                DCXML.xmlAttribute(o, "dd20", dive.dd20);
                DCXML.xmlAttribute(o, "dd27", dive.dd27);
                o.append("/>");
            }
        }

        if (diveListRules != null)
        {
            for (DiveListRule diveListRule : diveListRules)
            {
                o.append("<diveListRule");
                DCXML.xmlAttribute(o, "expr", diveListRule.expression);
                DCXML.xmlAttribute(o, "descr", diveListRule.description);
                o.append("/>");
            }
        }

        if (defaultDives != null)
        {
            for (DefaultDive dive : defaultDives)
            {
                o.append("<defaultDive");
                DCXML.xmlAttribute(o, "pos", dive.pos);
                DCXML.xmlAttribute(o, "dive", dive.dive);
                DCXML.xmlAttribute(o, "height", dive.height);
                o.append("/>");
            }
        }
        
        o.append("</series>");
    }
    
    /**
     * result packs a Result as integral*100 + fractional. For example, 1234 reads back as new
     * Result(12, 34), and setResult on 12 and 34 stores 1234 again.
     */
    public static class ResultClass implements Serializable, Comparable<ResultClass>
    {
        public Integer result;
        public String name;
        
        public ResultClass copy()
        {
            ResultClass c = new ResultClass();
            c.result = result;
            c.name = name;
            return c;
        }
        
        public Result getResult()
        {
            return new Result(result/100, result%100);
        }

        public void setResult(Result result)
        {
            this.result = result.getIntegralPart()*100 + result.getFractionalPart();
        }
        
        /**
         * Compares the argument with this object rather than the reverse, so sorting puts the
         * highest result first.
         */
        public int compareTo(ResultClass rc)
        {
            return rc.getResult().compareTo(getResult());
        }
    }
    
    /**
     * The list is sorted after every insert, so it stays in descending result order.
     */
    public void addResultClass(ResultClass rc)
    {
        if (resultClasses == null)
            resultClasses = new ArrayList<ResultClass>();
        resultClasses.add(rc);
        Collections.sort(resultClasses);
    }
    
    /**
     * remove relies on equals, which ResultClass does not override, so the same instance that was
     * added must be passed.
     */
    public void removeResultClass(ResultClass rc)
    {
        if (resultClasses != null)
        {
            resultClasses.remove(rc);
            Collections.sort(resultClasses);
        }
    }
    
    /**
     * Call this after changing a result class's result so the list is back in descending order;
     * the list must already exist.
     */
    public void resultClassChanged(ResultClass rc)
    {
        Collections.sort(resultClasses);
    }
    
    /**
     * id packs two bytes: the high byte is the direction and the low byte is the position. For
     * example, 515 (0x0203) is direction 2, position 3. The dd fields each hold a DD as text.
     */
    public static class Dive implements Serializable
    {
        public int id;
        public String dive;
        public String name;
        public String dd1;
        public String dd3;
        public String dd5;
        public String dd7;
        public String dd10;
        public String dd12;
        public String dd15;
        public String dd20;
        public String dd27;
        
        public Dive copy()
        {
            Dive d = new Dive();
            d.id = id;
            d.dive = dive;
            d.name = name;
            d.dd1 = dd1;
            d.dd3 = dd3;
            d.dd5 = dd5;
            d.dd7 = dd7;
            d.dd10 = dd10;
            d.dd12 = dd12;
            d.dd15 = dd15;
            d.dd20 = dd20;
            d.dd27 = dd27;
            return d;
        }
        
        /**
         * Only descriptors of type 1 can match, which is the type toDiveDescr produces.
         */
        public boolean isDive(DiveDescr dd)
        {
            if (dd.type == 1)
                return id == toId(dd);
            else
                return false;
        }

        /**
         * Only ruleset-specific dive numbers can match; their two data values are packed the same
         * way as id.
         */
        public boolean isDive(DiveNumber dn)
        {
            if (dn.isRulesetSpecific())
                return id == toId(dn);
            else
                return false;
        }
        
        public DiveNumber toDiveNumber()
        {
            DiveNumber dn = new DiveNumber();
            // The two trailing zeros fill the unused ruleset-specific data slots.
            dn.setRulesetSpecific((id >> 8)&0xFF, id&0xFF, 0, 0);
            return dn;
        }
        
        public DiveDescr toDiveDescr()
        {
            DiveDescr dd = new DiveDescr();
            dd.type = 1;
            dd.direction = (id >> 8)&0xFF;
            dd.position = id&0xFF;
            return dd;
        }
        
        /**
         * The inverse of toDiveDescr: direction 2 and position 3 give 2 << 8 | 3 = 515.
         */
        public static int toId(DiveDescr dd)
        {
            return dd.direction << 8 | dd.position;
        }

        public static int toId(DiveNumber dn)
        {
            return dn.getRulesetSpecificData1() << 8 | dn.getRulesetSpecificData2();
        }
    }
    
    /**
     * Overwrites any id on d with one more than the largest id in the list. An empty list gives 1;
     * ids 1 and 4 give 5.
     */
    public void addDive(Dive d)
    {
        if (dives == null)
            dives = new ArrayList<Dive>();
        
        int maxid = 0;
        for (Dive dive : dives)
        {
            if (dive.id > maxid)
                maxid = dive.id;
        }
        
        d.id = maxid + 1;
        dives.add(d);
    }
    
    /**
     * Linear search that returns the first matching dive, or null when there are no dives or none
     * match.
     */
    public Dive findDive(DiveNumber dn)
    {
        if (dives == null)
            return null;
        
        for (Dive dive : dives)
        {
            if (dive.isDive(dn))
                return dive;
        }
        
        return null;
    }

    /**
     * parsedExpr is left null on the new rule.
     */
    public void addDiveListRule(String expression, String description)
    {
        DiveListRule dlr = new DiveListRule();
        dlr.expression = expression;
        dlr.description = description;
        if (diveListRules == null)
            diveListRules = new ArrayList<DiveListRule>();
        diveListRules.add(dlr);
    }

    /**
     * Returns an immutable empty list when no rules exist, otherwise the live list, whose changes
     * affect this series.
     */
    public List<DiveListRule> getDiveListRules()
    {
        if (diveListRules == null)
            return Collections.emptyList();
        return diveListRules;
    }

    public void removeDiveListRule(DiveListRule dlr)
    {
        if (diveListRules != null)
            diveListRules.remove(dlr);
    }

    /**
     * Here null means true. The setter stores null for true and false for false, so only the
     * non-default value is kept.
     */
    public boolean getThreeJudgesSumAll()
    {
        return (threeJudgesSumAll != null) ? threeJudgesSumAll : true;
    }

    public void setThreeJudgesSumAll(boolean threeJudgesSumAllDives)
    {
        this.threeJudgesSumAll = threeJudgesSumAllDives ? null : false;
    }
    
    /**
     * Here null means false, and the setter stores true or null.
     */
    public Boolean getSimpleResults()
    {
        return (simpleResults != null) ? simpleResults : false;
    }
    
    public void setSimpleResults(boolean simpleResults)
    {
        this.simpleResults = simpleResults ? true : null;
    }

    /**
     * Looks up the entry by position. When dd and height are both null, the entry is removed, or
     * nothing happens if none existed. New entries are added and the list is re-sorted by
     * position. In every other case both fields are overwritten, so passing ("x", null) clears an
     * existing height.
     */
    public void setDefaultDive(int position, String dd, String height)
    {
        DefaultDive defaultDive = null;

        if (defaultDives == null)
            defaultDives = new ArrayList<DefaultDive>();

        for(DefaultDive dd_ : defaultDives)
        {
            if (dd_.pos == position)
            {
                defaultDive = dd_;
                break;
            }
        }

        if (defaultDive == null)
        {
            if (dd == null && height == null)
                return;

            defaultDive = new DefaultDive();
            defaultDive.pos = position;
            defaultDives.add(defaultDive);
            Collections.sort(defaultDives);
        }
        else if (dd == null && height == null)
        {
            defaultDives.remove(defaultDive);
            return;
        }

        defaultDive.dive = dd;
        defaultDive.height = height;
    }
    
    /**
     * parsedExpr holds a parsed form of expression; it is not written to XML and copy shares it.
     * toString returns the description.
     */
    public static class DiveListRule implements Serializable
    {
        public String expression;
        public String description;
        public Expression parsedExpr;

        public DiveListRule copy()
        {
            DiveListRule r = new DiveListRule();
            r.expression = expression;
            r.description = description;
            r.parsedExpr = parsedExpr;
            return r;
        }

        @Override
        public String toString()
        {
            return description;
        }
    }

    public static class DefaultDive implements Serializable, Comparable<DefaultDive>
    {
        public int pos;
        public String dive;
        public String height;

        public DefaultDive copy()
        {
            DefaultDive d = new DefaultDive();
            d.pos = pos;
            d.dive = dive;
            d.height = height;
            return d;
        }

        /**
         * Ascending by position, computed by subtraction.
         */
        @Override
        public int compareTo(DefaultDive o)
        {
            return pos - o.pos;
        }
    }

    /**
     * Orders by name, ignoring case by lowercasing with the default locale. A null name counts as
     * "", so unnamed series sort first.
     */
    public static class SeriesNameCmp implements Comparator<Series>
    {
        public static final SeriesNameCmp INSTANCE = new SeriesNameCmp();

        public int compare(Series o1, Series o2)
        {
            String s1 = o1.name != null ? o1.name : "";
            String s2 = o2.name != null ? o2.name : "";

            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }
}
