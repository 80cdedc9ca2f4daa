/*
 * Checks the NSF 2011 ruleset over a senior men's 1 m series in system 1, phase 0xffff. It covers
 * listed and hidden class series, result classes for given scores, and the dive-list rules of the
 * final.
 */
package raltavio.ruleset.nsf2011;

import org.junit.Test;
import raltavio.competition.Participant;
import raltavio.competition.Result;
import raltavio.competition.Ruleset.DiverCheckStatus;
import raltavio.competition.Series;
import raltavio.ruleset.RulesetFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NSF2011RulesetTest {
    /**
     * JUnit recreates this for each test method, so the result and participants set in one test
     * stay in that test.
     */
    private final RulesetFixture fx = new RulesetFixture("raltavio.ruleset.nsf2011", RulesetFixture.series(
            Series.Type.NORMAL, Series.Gender.MEN, Series.AgeGroup.SENIOR, Series.Height.ONE_METER, 1, 0xffff));

    @Test
    public void factoryIsFoundWithTheClassSeries() {
        Series classF = new Series(Series.Type.NORMAL);
        classF.setRulesetSpecific(true, SeriesList.SERIES_ID_CLASS_F);
        assertTrue(fx.ruleset.getSeriesList().contains(classF));
        assertEquals("Class F", fx.ruleset.getSeriesName(classF));
        // Supported but left out of getSeriesList, so the ruleset can accept a series it does not
        // offer.
        Series hidden = RulesetFixture.series(Series.Type.NORMAL, Series.Gender.MEN, Series.AgeGroup.B,
                Series.Height.ONE_METER, 0, 0);
        hidden.setRulesetSpecific(true, SeriesList.SERIES_ID_CLASS_B);
        assertTrue(fx.ruleset.isSeriesSupported(hidden));
        assertFalse(fx.ruleset.getSeriesList().contains(hidden));
    }

    @Test
    public void seniorFinalGivesTheResultClassOrThePercentOfTheLowestLimit() {
        // The diver proxy reads result on each call, so one fixture serves all three scores.
        fx.result = new Result(325, 0);
        assertEquals("ES", fx.ruleset.getResultClass(fx.event, fx.diver));
        fx.result = new Result(330, 0);
        assertEquals("VS", fx.ruleset.getResultClass(fx.event, fx.diver));
        fx.result = new Result(125, 0);
        // A score of 125 yields a percentage string rather than a class name.
        assertEquals("50%", fx.ruleset.getResultClass(fx.event, fx.diver));
    }

    @Test
    public void seniorFinalIsSixDivesFromTheFiveSpringboardGroups() {
        fx.participants.add(RulesetFixture.participant(1990, Participant.Gender.MALE));
        // Groups 1, 2, 3, 4, 5, 1 pass; the next list's 1, 2, 3, 4, 1, 2 reaches only four groups.
        assertTrue(fx.check("107C", "205C", "305C", "405C", "5134D", "109C").isOK());
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS,
                fx.check("107C", "205C", "305C", "405C", "109C", "207C").status);
    }
}
