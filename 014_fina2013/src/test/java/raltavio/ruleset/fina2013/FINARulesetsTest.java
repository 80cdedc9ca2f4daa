/*
 * Checks the FINA and masters rulesets through RulesetFixture. It confirms that each factory is
 * found by name and that every listed series is supported in every phase of its competition
 * system. It also checks which series the 2017 list holds and how the diver check judges sample
 * lists for individual, masters and mixed-team series. A dive code's first digit is its group, so
 * a list's group spread can be read off the codes.
 */
package raltavio.ruleset.fina2013;

import org.junit.Test;
import raltavio.competition.Participant;
import raltavio.competition.Ruleset;
import raltavio.competition.Ruleset.DiverCheckStatus;
import raltavio.competition.Series;
import raltavio.ruleset.RulesetFixture;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static raltavio.ruleset.RulesetFixture.series;

public class FINARulesetsTest {
    /**
     * Phase ids of each competition system, indexed by system id: system 0 has only phase 0,
     * system 3 has phases 0, 2, 3 and 65535.
     */
    private static final int[][] SYSTEM_PHASES = { { 0 }, { 0, 65535 }, { 0, 1, 65535 }, { 0, 2, 3, 65535 } };

    private static Collection<Series> seriesList(String ruleset) {
        // Any series serves here; it only lets the fixture be built so the ruleset's full list can
        // be read.
        Series any = series(Series.Type.NORMAL, Series.Gender.MEN, Series.AgeGroup.SENIOR, Series.Height.ONE_METER, 0, 0);
        return new RulesetFixture(ruleset, any).ruleset.getSeriesList();
    }

    @Test
    public void factoriesAreFoundAndEachSystemHasAllItsPhases() {
        for (String name : new String[] { "fina2013", "fina2015", "fina2017", "masters2013" }) {
            // No context is passed, so this relies on getSeriesList and isSeriesSupported working
            // without one.
            Ruleset r = RulesetFixture.factory("raltavio.ruleset." + name).newInstance(null);
            for (Series s : r.getSeriesList()) {
                for (int phase : SYSTEM_PHASES[s.getSystemId()]) {
                    // The copy keeps every field but the phase id, so each system and phase pair
                    // is checked on its own.
                    Series p = new Series(s);
                    p.setPhaseId(phase);
                    assertTrue(name + ": " + p, r.isSeriesSupported(p));
                }
            }
        }
        Collection<Series> fina2017 = seriesList("raltavio.ruleset.fina2017");
        Series mixedSyncro = series(Series.Type.SYNCRO, Series.Gender.MIXED, Series.AgeGroup.SENIOR,
                Series.Height.PLATFORM, 0, 0);
        // contains compares by Series equality, so the expected entry must match on every field
        // set here, including system 2 and phase 1.
        assertTrue(fina2017.contains(series(Series.Type.NORMAL, Series.Gender.WOMEN, Series.AgeGroup.SENIOR,
                Series.Height.THREE_METERS, 2, 1)));
        assertTrue(fina2017.contains(mixedSyncro));
        assertTrue(fina2017.contains(series(Series.Type.TEAM, Series.Gender.MIXED, null, null, 0, 0)));
        // The mixed synchronised series is in the 2017 list but not in the 2013 one.
        assertFalse(seriesList("raltavio.ruleset.fina2013").contains(mixedSyncro));
    }

    @Test
    public void fina2017Men3mIsSixUnlimitedDivesFromFiveGroups() {
        RulesetFixture fx = new RulesetFixture("raltavio.ruleset.fina2017",
                series(Series.Type.NORMAL, Series.Gender.MEN, Series.AgeGroup.SENIOR, Series.Height.THREE_METERS, 0, 0));
        fx.participants.add(RulesetFixture.participant(1995, Participant.Gender.MALE));
        // Groups 1, 2, 3, 4, 5, 1: five groups in six dives, which passes.
        assertTrue(fx.check("107B", "205B", "305C", "405C", "5154B", "109C").isOK());
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS,
                fx.check("107B", "205B", "305C", "405C", "109C", "207C").status);
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT,
                fx.check("107B", "205B", "305C", "405C", "5154B", "109C@1").status);
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_DIVES,
                fx.check("107B", "205B", "305C", "405C", "5154B").status);
    }

    @Test
    public void mastersMayRepeatADiveInAnotherPositionButFINASeniorsMayNot() {
        Series masters = series(Series.Type.NORMAL, Series.Gender.MEN, Series.AgeGroup.MASTERS, Series.Height.ONE_METER, 0, 0);
        masters.setRulesetSpecific(true, 2);
        RulesetFixture fx = new RulesetFixture("raltavio.ruleset.masters2013", masters);
        fx.participants.add(RulesetFixture.participant(1990, Participant.Gender.MALE));
        // 101B and 101C are the same dive number in different positions, which the masters ruleset
        // accepts.
        assertTrue(fx.check("101B", "101C", "201C", "301C", "401C").isOK());
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, fx.check("101B", "101B", "201C", "301C", "401C").status);
        // Only the birth year changes, so the failing status comes from the diver's age and not
        // from the list.
        fx.participants.set(0, RulesetFixture.participant(1970, Participant.Gender.MALE));
        assertEquals(DiverCheckStatus.INVALID_AGE, fx.check("101B", "101C", "201C", "301C", "401C").status);

        RulesetFixture senior = new RulesetFixture("raltavio.ruleset.fina2017",
                series(Series.Type.NORMAL, Series.Gender.WOMEN, Series.AgeGroup.SENIOR, Series.Height.ONE_METER, 0, 0));
        senior.participants.add(RulesetFixture.participant(1995, Participant.Gender.FEMALE));
        Ruleset.DiverCheckResult rv = senior.check("101B", "101C", "201C", "301C", "401C");
        assertEquals(DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, rv.status);
        // diveNumber counts from 1: the repeated 101C is the second dive.
        assertEquals(2, rv.diveNumber);
    }

    @Test
    public void fina2017TeamAlternatesAManAndAWomanOverBothHeightsWithOneDD20Each() {
        RulesetFixture fx = new RulesetFixture("raltavio.ruleset.fina2017",
                series(Series.Type.TEAM, Series.Gender.MIXED, Series.AgeGroup.SENIOR, null, 0, 0));
        fx.participants.add(RulesetFixture.participant(1995, Participant.Gender.MALE));
        fx.participants.add(RulesetFixture.participant(1996, Participant.Gender.FEMALE));
        // Non-synchronised dives rotate by position, so the man takes positions 0, 2, 4 (3 m, 10
        // m, 3 m) and the woman 1, 3, 5 (3 m, 10 m, 10 m); each covers both heights.
        assertTrue(fx.check("107B@3", "205B@3", "305C@10", "405C@10", "5154B@3", "614B@10").isOK());
        assertEquals(DiverCheckStatus.INVALID_DIVELIST,
                fx.check("107B@3", "205B@10", "305C@3", "405C@10", "5154B@3", "614B@10").status);
        // The passing list is used again, but with two men the check fails on gender.
        fx.participants.set(1, RulesetFixture.participant(1996, Participant.Gender.MALE));
        Ruleset.DiverCheckResult rv = fx.check("107B@3", "205B@3", "305C@10", "405C@10", "5154B@3", "614B@10");
        assertEquals(DiverCheckStatus.INVALID_GENDER, rv.status);
        assertEquals("The team has no female diver", rv.reason);
    }
}
