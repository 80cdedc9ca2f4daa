/*
 * Checks the Finn Cup 2013 ruleset through RulesetFixture. It confirms that the factory is found
 * and that its level series are listed and named. Sample dive lists then pass or fail on the
 * fall-in, age, DD-limit and group rules. Each fixture has one female participant and a series
 * picked only by its ruleset-specific id and height.
 */
package raltavio.ruleset.finncup;

import org.junit.Test;
import raltavio.competition.Participant;
import raltavio.competition.Ruleset;
import raltavio.competition.Ruleset.DiverCheckStatus;
import raltavio.competition.Series;
import raltavio.ruleset.RulesetFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FC2013RulesetTest {
    private static RulesetFixture fixture(int seriesId, Series.Height height, int birthYear) {
        // Gender and age group are left null; the ruleset-specific id set below picks the series.
        Series s = RulesetFixture.series(Series.Type.NORMAL, null, null, height, 0, 0);
        s.setRulesetSpecific(true, seriesId);
        RulesetFixture fx = new RulesetFixture("raltavio.ruleset.finncup2013", s);
        fx.participants.add(RulesetFixture.participant(birthYear, Participant.Gender.FEMALE));
        return fx;
    }

    @Test
    public void factoryIsFoundWithTheLevelSeries() {
        RulesetFixture fx = fixture(FC2014SeriesListBuilder.LEVEL1_MAX11_SERIES_ID, Series.Height.THREE_METERS, 2008);
        assertEquals(35, fx.ruleset.getSeriesList().size());
        assertTrue(fx.ruleset.isSeriesSupported(fx.series));
        assertEquals("Taso 1, alle 11v, 3 metriä", fx.ruleset.getSeriesName(fx.series));
    }

    @Test
    public void levelOneNeedsAFallInAndLevelThreeKeepsTheDDLimit() {
        RulesetFixture fx = fixture(FC2014SeriesListBuilder.LEVEL1_MAX11_SERIES_ID, Series.Height.THREE_METERS, 2008);
        // The list with 1K1C passes; putting 301C in its place fails with the ruleset's own reason
        // text.
        assertTrue(fx.check("1K1C", "101C", "201C", "401C").isOK());
        Ruleset.DiverCheckResult rv = fx.check("301C", "101C", "201C", "401C");
        assertEquals(DiverCheckStatus.INVALID_DIVELIST, rv.status);
        assertEquals("Kaato puuttuu", rv.reason);
        // Only the birth year changes, so the same passing list now fails on the series' age
        // range.
        fx.participants.set(0, RulesetFixture.participant(2004, Participant.Gender.FEMALE));
        assertEquals(DiverCheckStatus.INVALID_AGE, fx.check("1K1C", "101C", "201C", "401C").status);

        fx = fixture(FC2014SeriesListBuilder.LEVEL3_SERIES_ID, Series.Height.THREE_METERS, 2004);
        assertTrue(fx.check("101C", "201C", "301C", "403C", "5132D", "105C").isOK());
        // Putting 105C, 205C and 305C in the first three places makes the list exceed the DD
        // limit.
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_EXCEEDS_DD_LIMIT,
                fx.check("105C", "205C", "305C", "403C", "5132D", "101C").status);
    }

    @Test
    public void openSeriesTakesUnlimitedDivesFromTheRequiredGroups() {
        RulesetFixture fx = fixture(FC2014SeriesListBuilder.OPEN_SERIES_ID, Series.Height.THREE_METERS, 1995);
        assertTrue(fx.check("107C", "205C", "305C", "405C", "5134D", "109C").isOK());
        // Groups 1, 2, 3, 4, 1, 2 miss group 5, which gives TOO_FEW_GROUPS in this series.
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_GROUPS,
                fx.check("107C", "205C", "305C", "405C", "109C", "207C").status);
    }
}
