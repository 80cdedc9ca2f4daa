/*
 * Supplies the cup ruleset's identity strings and creates ruleset instances. All instances share
 * one series map, built once when the class loads, and each is fixed to FINA version 2009.
 */
package raltavio.ruleset.finncup;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Ruleset;
import raltavio.competition.RulesetFactory;
import raltavio.competition.Series;

import java.util.Locale;
import java.util.Map;

/**
 * Ruleset for Finnish Cup 2013.
 */
public class FC2013RulesetFactory implements RulesetFactory
{
    /**
     * Shared by every instance from newInstance; each ruleset stores this same map reference.
     */
    private static final Map<Series, SeriesSpec> SERIES_LIST;
    
    
    static
    {
        SERIES_LIST = new FC2013SeriesListBuilder().createSeriesList();
    }


    @Override
    public String getRulesetName()
    {
        return "raltavio.ruleset.finncup2013";
    }
    
    
    @Override
    public String getRulesetVersion()
    {
        return "20130106";
    }
    
    
    @Override
    public String getRulesetAuthor()
    {
        return "Pekka Testaaja";
    }
    
    
    @Override
    public String[] getDeprecatedRulesets()
    {
        // Older ruleset names that this one is listed as superseding.
        return new String[]{ "FinnCup-2012", "FinnCup-2011" };
    }
    
    
    @Override
    public String getRulesetDescription(final Locale locale)
    {
        return "FinnCup 2013";
    }
    
    
    @Override
    public String getRulesetDisplayName()
    {
        return "FinnCup-2013";
    }
    
    
    @Override
    public boolean isDeprecated()
    {
        return false;
    }
    
    
    @Override
    public Ruleset newInstance(final CompetitionContext cc)
    {
        // Passing 2009 keeps finaVersion at or below 2009, so DD, sums and effective awards use
        // FINA2009.
        return new FC2013Ruleset(cc, SERIES_LIST, 2009);
    }
    
}
