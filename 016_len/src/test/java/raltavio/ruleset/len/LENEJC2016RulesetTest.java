/*
 * Checks the LEN European Junior 2016 ruleset: the factory's description, the size of its series
 * list and support for a women's B platform series. It also checks the mixed team's name and its
 * dive-list rules. A leading "s" marks a synchronised dive, which the fixture credits to both
 * participants.
 */
package raltavio.ruleset.len;

import org.junit.Test;
import raltavio.competition.Participant;
import raltavio.competition.Ruleset;
import raltavio.competition.Ruleset.DiverCheckStatus;
import raltavio.competition.Series;
import raltavio.ruleset.RulesetFixture;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LENEJC2016RulesetTest {
    /**
     * JUnit makes a new test instance for each test method, so participants added in one test do
     * not reach another.
     */
    private final RulesetFixture team = new RulesetFixture("raltavio.ruleset.lenejc2016",
            RulesetFixture.series(Series.Type.TEAM, Series.Gender.MIXED, null, null, 0, 0));

    @Test
    public void factoryIsFoundWithTheJuniorSeries() {
        assertEquals("LEN European Junior Championships 2016",
                RulesetFixture.factory("raltavio.ruleset.lenejc2016").getRulesetDescription(Locale.ENGLISH));
        assertEquals(17, team.ruleset.getSeriesList().size());
        assertTrue(team.ruleset.isSeriesSupported(RulesetFixture.series(Series.Type.NORMAL, Series.Gender.WOMEN,
                Series.AgeGroup.B, Series.Height.PLATFORM, 0, 0)));
        assertEquals("Mixed team event", team.ruleset.getSeriesName(team.series));
    }

    @Test
    public void teamJumpsFollowTheSyncroHeightGroupAndAgeRules() {
        team.participants.add(RulesetFixture.participant(2000, Participant.Gender.MALE));
        team.participants.add(RulesetFixture.participant(2002, Participant.Gender.FEMALE));
        // Non-synchronised dives go by position: 101B (position 1) and 401B (position 3) go to the
        // woman, 612B (position 4) to the man.
        assertTrue(team.check("s5132D@1", "101B@1", "s203C@3", "401B@3", "612B@10").isOK());

        Ruleset.DiverCheckResult rv = team.check("s301C@1", "101B@1", "s203C@3", "401B@3", "612B@10");
        // diveNumber counts from 1, so the failing first dive reports 1.
        assertEquals(1, rv.diveNumber);
        assertEquals("The dive is from a wrong group", rv.reason);
        rv = team.check("s5132D@1", "101B@1", "203C@3", "401B@3", "612B@10");
        // The unmarked 203C sits at position 2 and is reported as dive 3.
        assertEquals(3, rv.diveNumber);
        assertEquals("This dive must be a synchronised dive", rv.reason);
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT,
                team.check("s5132D@1", "101B@1", "s203C@3", "401B@1", "612B@10").status);

        // Only the woman's birth year changes, and the passing list now fails on age.
        team.participants.set(1, RulesetFixture.participant(2001, Participant.Gender.FEMALE));
        assertEquals(DiverCheckStatus.INVALID_AGE,
                team.check("s5132D@1", "101B@1", "s203C@3", "401B@3", "612B@10").status);
    }
}
