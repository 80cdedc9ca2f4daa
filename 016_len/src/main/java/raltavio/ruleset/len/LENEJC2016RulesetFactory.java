/*
 * Creates LEN EJC 2016 ruleset instances. The series table is read from a bundled .slst resource
 * and the FINA 2015 rules serve as the base. The parsed table is held in a static field, so
 * instances created after the first load share the same map.
 */
package raltavio.ruleset.len;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Ruleset;
import raltavio.competition.RulesetFactory;
import raltavio.competition.Series;
import raltavio.competition.fina.FINA;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Ruleset for LEN EJC 2016
 */
public class LENEJC2016RulesetFactory implements RulesetFactory {
    private static final Logger LOG = Logger.getLogger(
        LENEJC2016RulesetFactory.class.getName());

    public String getRulesetName() {
        return "raltavio.ruleset.lenejc2016";
    }

    public String getRulesetDisplayName() {
        return "LEN-EJC-2016";
    }

    public String getRulesetVersion() {
        return "1";
    }

    public String getRulesetAuthor() {
        return "Pat Sample";
    }

    public String getRulesetDescription(Locale locale) {
        return Resources.getText("ejc2016.name", locale);    
    }

    public boolean isDeprecated() {
        return false;
    }

    public String[] getDeprecatedRulesets() {
        return new String[] {};
    }


    // cache series list for all instances of this ruleset factory
    private static Map<Series,SeriesSpec> seriesList;

    /**
     * Create new ruleset instance
     */
    @Override
    public Ruleset newInstance(CompetitionContext cc) {
        // load series list using cached reference to it (or from file)
        Map<Series,SeriesSpec> seriesSpecs = seriesList;
        // On the first call the resource is parsed and stored in the static field; later calls
        // from any factory instance reuse that map.
        if (seriesSpecs == null) {
            LOG.fine("loading series specs");
            try {
                // The name is resolved relative to this class's package.
                InputStream in = getClass().getResourceAsStream("ejc2016.slst");
                seriesSpecs = new SeriesListParser().parseSeriesList(in);
                in.close();
            } catch(IOException ex) {
                // The checked IOException is rethrown unchecked, carrying only its message.
                throw new RuntimeException(ex.getMessage());
            }
            LOG.fine("loaded series specs");
            seriesList = seriesSpecs;
        }

        LENRuleset rv = new LENRuleset(cc, seriesSpecs, FINA.Factory.getInstance(2015));
        
        return rv;
    }
}
