/*
 * Tests rulesets that are not Java classes. A user ruleset given as XML adds a dive list rule to
 * an event, and the rule must still refuse a list after the competition is saved and reloaded. A
 * DCEL ruleset from the ruleset folder fills in DDs, scores dives, names series per locale and
 * gives team scores. enterDiver builds each diver as the dive list pane does.
 */
package raltavio.raltavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.raltavio.userrules.UserRulesets;
import raltavio.raltavio.userrules.XMLParser;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rulesets that are not Java plug-ins: user rulesets and DCEL scripts.
 */
public class RulesetsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One ruleset with uid club for the MEN_3M series. Its dive list rule refuses any list
     * containing 107B, and its descr is the text checkDiver returns. The deprecated and deprecates
     * attributes are checked after reloading.
     */
    static final String USER_RULES =
        "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<rulesets xmlns='http://rulesets.example/ns/userrules'>\n"
        + " <ruleset uid='club' name='Club rules' author='me' date='20260101' deprecated='true' deprecates='old1 old2'>\n"
        + "  <series type='NORMAL' id='" + CompetitionTest.MEN_3M + "' v='1' sys='0' phase='0' rounds='6' name='Men 3 m'>\n"
        + "   <diveListRule expr='dives.filter({this.dive = \"107B\"}).empty' descr='No 107B'/>\n"
        + "  </series>\n"
        + " </ruleset>\n"
        + "</rulesets>\n";

    /** Enters a diver with the given dives into the event, as the dive list pane does. */
    static Diver enterDiver(CompetitionCtrl cc, Event event, String... dives) throws Exception {
        // The participant has no team, and the last name includes the pk so every diver gets a
        // distinct name.
        Participant p = cc.newPtcpn();
        p.setFirstName("Diver");
        p.setLastName("D" + p.getPk());
        cc.getParticipantCtrl().store(p);
        Diver diver = cc.getDiverCtrl().setParticipant(cc.getEventCtrl().newDiver(event, false), p, event);
        for (int n = 0; n < dives.length; n++) {
            Dive dive = cc.getDiveCtrl().setDive(cc.getDiveCtrl().getDive(diver, n), event, diver, dives[n]);
            cc.getDiveCtrl().setHeight(dive, event, diver, cc.getEventCtrl().getHeight(event));
        }
        cc.commit();
        return diver;
    }

    @Test
    public void userRulesetRuleRefusesDiveList() throws Exception {
        CompetitionCtrl cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
        // The parsed object is cast straight to UserRulesets; parsing the same XML in CompLoader
        // requires that type.
        cc.setUserRulesets((UserRulesets) XMLParser.parse(
            new ByteArrayInputStream(USER_RULES.getBytes(StandardCharsets.UTF_8))));
        // The event names the user ruleset as "user:" followed by its uid.
        Event event = cc.newEvent(EventType.NORMAL, "user:club", CompetitionTest.MEN_3M);
        cc.commit();
        Diver ok = enterDiver(cc, event, "101A", "201A", "301A", "401A", "5132D", "105B");
        Diver refused = enterDiver(cc, event, "101A", "201A", "301A", "401A", "5132D", "107B");
        // A null result from checkDiver means the dive list is accepted.
        assertNull(cc.getDiverCtrl().checkDiver(event, ok));
        assertEquals("No 107B", cc.getDiverCtrl().checkDiver(event, refused));

        // the rulesets travel in the competition file
        CompetitionCtrl loaded = CompetitionTest.saveAndLoad(cc, tmp.newFile("club.div"));
        Event event2 = loaded.getEvents().get(0);
        // The diver is looked up by its old pk, which the file keeps.
        Diver refused2 = loaded.getDiverCtrl().getDiver(refused.getPk());
        assertEquals("No 107B", loaded.getDiverCtrl().checkDiver(event2, refused2));
        // Clearing the start time must not change the outcome of the check.
        event2.setStartTime(null);
        assertEquals("No 107B", loaded.getDiverCtrl().checkDiver(event2, refused2));
        UserRuleset club = loaded.getUserRulesets().getRuleset("club");
        assertTrue(club.getRuleset().isDeprecated());
        // The space-separated deprecates attribute comes back as an array in its original order.
        assertArrayEquals(new String[] { "old1", "old2" }, club.getDeprecatedRulesets());
    }

    @Test
    public void dcelRulesetInRulesetFolderScoresDivesAndTeams() throws Exception {
        // src/test/resources/rules is the ruleset folder (system property raltavio.rules.dir)
        Ruleset listed = null;
        // Keeps the last listed ruleset named club; if none is listed, listed stays null and the
        // next assertion fails with NullPointerException.
        for (Ruleset r : Raltavio.getInstance().listSeriesRules()) {
            if (r.getRulesetName().equals("club")) {
                listed = r;
            }
        }
        assertEquals("Club rules", listed.getRulesetDisplayName()); // as the ruleset pickers show it

        CompetitionCtrl cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
        // Without the "user:" prefix, the name refers to the ruleset from the ruleset folder.
        Event event = cc.newEvent(EventType.NORMAL, "club", CompetitionTest.MEN_3M);
        Team sharks = cc.newTeam(), dolphins = cc.newTeam();
        cc.commit();
        Diver first = enterDiver(cc, event, "105B", "203B");
        Diver second = enterDiver(cc, event, "105B", "203B");
        cc.getParticipantCtrl().setTeam(cc.getDiverCtrl().getParticipant(first), sharks);
        cc.getParticipantCtrl().setTeam(cc.getDiverCtrl().getParticipant(second), dolphins);
        Dive dive = cc.getDiveCtrl().getDive(first, 0);
        assertEquals("1.5", DD.toString(dive.getDd())); // 1.0 + 0.1 per half somersault
        int[] awards = new int[event.getEventType().getMaxJudges()];
        for (Diver diver : new Diver[] { first, second }) {
            // 12 and 10 half points, so the first diver gets 6.0 and the second 5.0 from every
            // judge.
            java.util.Arrays.fill(awards, diver == first ? 12 : 10); // 6.0 and 5.0 from every judge
            cc.getDiveCtrl().setAwards(cc.getDiveCtrl().getDive(diver, 0), event, diver, awards, 20, 0, true);
            cc.commit();
        }
        // 7 x 6.0 x 1.5
        assertEquals("63.00", cc.getDiverCtrl().getResult(cc.getDiverCtrl().getDiver(first.getPk())));
        assertEquals(first.getPk(), cc.getEventCtrl().getResults(event).get(0).getPk());

        // With a Finnish locale, the series name comes from the ruleset's own translation.
        cc.setLocale(new java.util.Locale("fi"));
        assertEquals("Miehet 3 m", cc.getEventCtrl().getSeriesName(event));

        List<TeamScoreRules.TeamScore> scores = cc.getTeamScoreRules("club").getTeamScores();
        assertEquals(2, scores.size());
        for (TeamScoreRules.TeamScore score : scores) {
            // The Sharks diver, who placed first, scores 3, and the Dolphins diver scores 2.
            assertEquals(score.team.getPk().equals(sharks.getPk()) ? 3 : 2, score.score);
        }
    }
}
