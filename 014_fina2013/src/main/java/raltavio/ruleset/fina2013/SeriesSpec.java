/*
 * Holds one series' rules, parsed from a comma-separated type spec and a Properties block. The
 * constructor builds the Series from six positional fields: type, gender, age group, height,
 * system and phase. An empty field leaves that Series attribute unset. It then reads numeric, DD,
 * height and boolean settings: missing numbers become 0, missing DD and heights become null, and
 * missing booleans become false. When no default height is given, one is derived from the series
 * height. Fields are public and final and are read directly by the rulesets and validators.
 */
package raltavio.ruleset.fina2013;

import raltavio.competition.DD;
import raltavio.competition.Height;
import raltavio.competition.Series;

import java.io.Serializable;
import java.util.Properties;

public class SeriesSpec implements Serializable
{
    public final Series series;
    public final int unlimitedDiveCount;
    public final int limitedDiveCount;
    public final DD ddLimit;
    public final int requiredGroupCount;
    public final int minAge;
    public final int maxAge;
    public final int qualifyCount;
    public final Height maxHeight;
    public final Height defaultHeight;
    public final boolean carryResult;
    public final boolean allowSameDive;
    public final boolean limit10;
    public final int divesPerRound;
    public final boolean assignableDD20;
    public final String diveListType;
    
    /**
     * Maps system names allowed in the type spec to the numeric id stored on the Series.
     */
    public static enum SystemType
    {
        SINGLE_PHASE(0),
        TWO_PHASES(1),
        THREE_PHASES(2),
        THREE_PHASES_2(3);
        
        public final int systemId;
        
        SystemType(int systemId)
        {
            this.systemId = systemId;
        }
    }
    
    /**
     * Maps phase names allowed in the type spec to the id stored on the Series; FINAL uses 0xffff
     * instead of continuing the 0 to 3 sequence.
     */
    public static enum Phase
    {
        FIRST(0),
        SEMIFINAL(1),
        SEMIFINAL_A(2),
        SEMIFINAL_B(3),
        FINAL(0xffff);
        
        public final int phaseId;
        
        Phase(int phaseId)
        {
            this.phaseId = phaseId;
        }
    }
    
    public SeriesSpec(String typeSpec, Properties properties)
    {
        // A limit of -1 keeps trailing empty fields, so "NORMAL,,,,," still yields six parts. A
        // spec with fewer than six fields makes a later index throw.
        String[] typeParts = typeSpec.split(",", -1);
        
        series = new Series(Series.Type.valueOf(typeParts[0]));
        
        if (!typeParts[1].isEmpty()) {
            series.setGender(Series.Gender.valueOf(typeParts[1]));
        }
        if (!typeParts[2].isEmpty()) {
            // The MASTERS: form sets the masters age group and stores the number after the
            // eight-character prefix as ruleset-specific data; for example, "MASTERS:3" stores 3.
            if (typeParts[2].startsWith("MASTERS:")) {
                series.setAgeGroup(Series.AgeGroup.MASTERS);
                series.setRulesetSpecific(true, Integer.parseInt(typeParts[2].substring(8)));
            }
            else {
                // Other values must match a Series.AgeGroup constant exactly, or valueOf throws.
                series.setAgeGroup(Series.AgeGroup.valueOf(typeParts[2]));
            }
        }
        
        if (!typeParts[3].isEmpty()) {
            series.setHeight(Series.Height.valueOf(typeParts[3]));
        }
        if (!typeParts[4].isEmpty()) {
            series.setSystemId(SystemType.valueOf(typeParts[4]).systemId);
        }
        if (!typeParts[5].isEmpty()) {
            series.setPhaseId(Phase.valueOf(typeParts[5]).phaseId);
        }
        
        // A value of 0 stands for an absent key. For maxAge, Masters2013Ruleset treats 0 as no
        // upper bound.
        unlimitedDiveCount = parseInt(properties, "unlimited");
        limitedDiveCount = parseInt(properties, "limited");
        ddLimit = parseDD(properties, "ddLimit");
        requiredGroupCount = parseInt(properties, "requiredGroups");
        minAge = parseInt(properties, "minAge");
        maxAge = parseInt(properties, "maxAge");
        qualifyCount = parseInt(properties, "qualify");
        maxHeight = parseHeight(properties, "maxHeight");
        
        Height defaultHeight = parseHeight(properties, "defaultHeight");
        // An explicit defaultHeight wins. Otherwise ONE_METER gives 1 m and THREE_METERS gives 3
        // m. PLATFORM gives maxHeight if set, else 10 m; for example, a platform series with
        // maxHeight 5 defaults to 5 m.
        if (defaultHeight == null && series.getHeight() != null) {
            switch (series.getHeight()) {
                case ONE_METER: defaultHeight = Height.HEIGHT_1; break;
                case THREE_METERS: defaultHeight = Height.HEIGHT_3; break;
                case PLATFORM:
                    if (maxHeight != null) {
                        defaultHeight = maxHeight;
                    }
                    else {
                        defaultHeight = Height.HEIGHT_10;
                    }
                    break;
            }
        }
        this.defaultHeight = defaultHeight;        
        
        // Each flag is true only for the exact lowercase string "true"; "TRUE" or "yes" give
        // false.
        carryResult = "true".equals(properties.getProperty("carryResult"));
        allowSameDive = "true".equals(properties.getProperty("allowSameDive"));
        limit10 = "true".equals(properties.getProperty("limit10"));
        divesPerRound = parseInt(properties, "divesPerRound");
        assignableDD20 = "true".equals(properties.getProperty("assignableDD20"));
        // Stored as the raw string, or null when absent.
        diveListType = properties.getProperty("diveListType");
    }

    /**
     * An absent key gives 0; a present but non-numeric value throws NumberFormatException.
     */
    private int parseInt(Properties properties, String key)
    {
        String value = properties.getProperty(key);
        
        if (value != null) {
            return Integer.parseInt(value);
        }
        else {
            return 0;
        }
    }
    
    /**
     * An absent key gives null; otherwise the value is parsed by DD.valueOf.
     */
    private DD parseDD(Properties properties, String key)
    {
        String value = properties.getProperty(key);
        
        if (value != null) {
            return DD.valueOf(value);
        }
        else {
            return null;
        }
    }
    
    /**
     * An absent key gives null; otherwise the value is parsed by Height.parse.
     */
    private Height parseHeight(Properties properties, String key)
    {
        String value = properties.getProperty(key);
        
        if (value != null) {
            return Height.parse(value);
        }
        else {
            return null;
        }
    }
}
