/*
 * Describes one ruleset to the competition framework through RulesetFactory: fixed identifier
 * strings, a description chosen by locale, and newInstance, which builds a UA2011Ruleset over a
 * series table computed once when the class loads.
 */
package raltavio.ruleset.ua2011;

import raltavio.competition.CompetitionContext;
import raltavio.competition.RulesetFactory;
import raltavio.competition.Series;

import java.util.Locale;
import java.util.Map;

/**
 * Ukraine 2011 ruleset factory.
 */
public class UA2011RulesetFactory implements RulesetFactory {
    /**
     * Built once by SeriesList.createSeriesList during class initialisation; the same map
     * reference is passed to every ruleset that newInstance creates.
     */
    private static final Map<Series, SeriesSpec> SERIES_LIST =
            SeriesList.createSeriesList(2011);

    @Override
    public String getRulesetName() {
        return "raltavio.ruleset.ua2011";
    }

    @Override
    public String getRulesetDisplayName() {
        return "UA-2011";
    }

    @Override
    public String getRulesetVersion() {
        return "1";
    }

    @Override
    public String getRulesetAuthor() {
        return "Alex Sample";
    }

    @Override
    public String getRulesetDescription(Locale locale) {
        // Only the locale's language code is compared, so a Russian or Finnish locale matches
        // whatever its country; every other locale, including Ukrainian, gets the default text.
        if ("ru".equals(locale.getLanguage())) {
            return "Україна 2011";
        } else if ("fi".equals(locale.getLanguage())) {
            return "Ukraina 2011";
        } else {
            return "Ukraine 2011";
        }
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }

    @Override
    public String[] getDeprecatedRulesets() {
        return new String[0];
    }

    @Override
    public UA2011Ruleset newInstance(CompetitionContext cc) {
        return new UA2011Ruleset(cc, SERIES_LIST);
    }
}
