/*
 * Checks two rulesets built through RulesetFixture. It verifies that both factories load with 40
 * series each, and that the 2011 ruleset scores a senior men's 3 m list and an age group A men's 3
 * m list as the assertions expect. Each scoring test builds one fixture with a single male
 * participant, feeds dive codes to fx.check and compares the returned status.
 */
package raltavio.ruleset.ua2011;

import org.junit.Test;
import raltavio.competition.Participant;
import raltavio.competition.Ruleset;
import raltavio.competition.Ruleset.DiverCheckStatus;
import raltavio.competition.Series;
import raltavio.ruleset.RulesetFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static raltavio.ruleset.RulesetFixture.series;

public class UA2011RulesetTest {
    /**
     * Builds a fixture for one series with exactly one male participant of the given birth year; a
     * test may replace the participant at index 0 to change the age.
     */
    private static RulesetFixture fixture(String ruleset, Series series, int birthYear) {
        RulesetFixture fx = new RulesetFixture(ruleset, series);
        fx.participants.add(RulesetFixture.participant(birthYear, Participant.Gender.MALE));
        return fx;
    }

    @Test
    public void factoriesAreFoundAndTwoPhaseSeriesHaveAFinal() {
        for (String name : new String[] { "raltavio.ruleset.ua2011", "raltavio.ruleset.ua2012" }) {
            Ruleset r = RulesetFixture.factory(name).newInstance(null);
            assertEquals(40, r.getSeriesList().size());
            for (Series s : r.getSeriesList()) {
                Series phase = new Series(s);
                // Every listed series must stay supported with phase id 0 when its system id is 0,
                // and with phase id 0xffff otherwise.
                phase.setPhaseId(s.getSystemId() == 0 ? 0 : 0xffff);
                assertTrue(r.isSeriesSupported(phase));
            }
            assertTrue(r.isSeriesSupported(series(Series.Type.NORMAL, Series.Gender.WOMEN, Series.AgeGroup.C,
                    Series.Height.PLATFORM, 0, 0)));
        }
    }

    @Test
    public void seniorMen3mIsSixDivesFromFiveGroups() {
        RulesetFixture fx = fixture("raltavio.ruleset.ua2011", series(Series.Type.NORMAL, Series.Gender.MEN,
                Series.AgeGroup.SENIOR, Series.Height.THREE_METERS, 1, 0), 1990);
        assertEquals(12, fx.ruleset.getSeriesProperty(fx.series, fx.event, Ruleset.SeriesProperty.NUMBER_OF_QUALIFYING_DIVERS));
        // The first characters 1, 2, 3, 4, 5, 1 give five different groups over six dives, while
        // the failing list below only reaches four (1, 2, 3, 4).
        assertTrue(fx.check("107C", "205C", "305C", "405C", "5134D", "109C").isOK());
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS,
                fx.check("107C", "205C", "305C", "405C", "109C", "207C").status);
    }

    @Test
    public void juniorLimitedDivesKeepTheDDLimitAndTheAge() {
        RulesetFixture fx = fixture("raltavio.ruleset.ua2011", series(Series.Type.NORMAL, Series.Gender.MEN,
                Series.AgeGroup.A, Series.Height.THREE_METERS, 0, 0), 2000);
        String[] unlimited = { "107C", "207C", "307C", "407C", "5134D" };
        // Ten dives: five limited ones first, then the five unlimited ones.
        assertTrue(fx.check(list(new String[] { "101C", "201C", "301C", "401C", "5111A" }, unlimited)).isOK());
        // Only the limited half differs from the passing list, so the DD-limit status comes from
        // those five dives.
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_EXCEEDS_DD_LIMIT,
                fx.check(list(new String[] { "105C", "205C", "305C", "405C", "5132D" }, unlimited)).status);
        // The same passing list as above fails on age once the participant is born in 2003.
        fx.participants.set(0, RulesetFixture.participant(2003, Participant.Gender.MALE));
        assertEquals(DiverCheckStatus.INVALID_AGE,
                fx.check(list(new String[] { "101C", "201C", "301C", "401C", "5111A" }, unlimited)).status);
    }

    /**
     * Concatenates limited then unlimited and keeps their order: 5 + 5 inputs give 10, with the
     * limited dives at indexes 0 to 4.
     */
    private static String[] list(String[] limited, String[] unlimited) {
        String[] rv = new String[limited.length + unlimited.length];
        System.arraycopy(limited, 0, rv, 0, limited.length);
        System.arraycopy(unlimited, 0, rv, limited.length, unlimited.length);
        return rv;
    }
}
