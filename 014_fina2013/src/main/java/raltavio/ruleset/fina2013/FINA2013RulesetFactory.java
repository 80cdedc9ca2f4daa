/*
 * Describes this ruleset to the host with fixed strings and builds FINA2013Ruleset instances.
 * Series specs are parsed from the series.lst resource beside this class on the first newInstance
 * call and kept in a static field, so later instances share that one map; a read failure becomes a
 * RuntimeException carrying only the message.
 */
package raltavio.ruleset.fina2013;

import raltavio.competition.CompetitionContext;
import raltavio.competition.RulesetFactory;
import raltavio.competition.Series;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class FINA2013RulesetFactory implements RulesetFactory {
    private static final Logger LOG = Logger.getLogger(FINA2013RulesetFactory.class.getName());

    /**
     * Null until the first successful load, then reused by every newInstance call.
     */
    private static Map<Series, SeriesSpec> seriesList;

    public String getRulesetName() {
        return "raltavio.ruleset.fina2013";
    }

    public String getRulesetDisplayName() {
        return "FINA-2013";
    }

    public String getRulesetVersion() {
        return "1";
    }

    public String getRulesetAuthor() {
        return "Alex Example";
    }

    public String getRulesetDescription(Locale locale) {
        return "FINA-2013";
    }

    public boolean isDeprecated() {
        return true;
    }

    /**
     * Rulesets listed as superseded by this one.
     */
    public String[] getDeprecatedRulesets() {
        return new String[]{"FINA-2009"};
    }

    @Override
    public FINA2013Ruleset newInstance(CompetitionContext cc) {
        // The local copy keeps the null check and the returned map on the same reference.
        Map<Series, SeriesSpec> seriesSpecs = seriesList;
        if (seriesSpecs == null) {
            LOG.fine("loading series specs");
            try {
                InputStream seriesSpecResource = getClass().getResourceAsStream("series.lst");
                SeriesListParser parser = new SeriesListParser();
                seriesSpecs = parser.parseSeriesList(seriesSpecResource);
                seriesSpecResource.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex.getMessage());
            }
            LOG.fine("loaded series specs");
            seriesList = seriesSpecs;
        }

        return new FINA2013Ruleset(cc, seriesSpecs);
    }

}
