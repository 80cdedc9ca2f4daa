/*
 * Builds a complete competition through the same controller calls the GUI makes, then checks
 * scoring, saving and loading, the two-phase format, importing, event properties, XML export,
 * listener notification and the refusal of broken files. `newCompetition` assembles the shared
 * fixture: teams, then judges seated on panel A, then divers with full dive lists, then a random
 * start list, committing along the way. `enterRound` fills one round with awards that depend only
 * on start position, so expected results can be worked out by hand. Each test starts from its own
 * fresh competition or manager and writes its files into a per-test temporary folder.
 */
package raltavio.raltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.fileio.DCFile;
import raltavio.raltavio.fileio.DiveLoader;
import raltavio.raltavio.fileio.InvalidFileException;
import raltavio.raltavio.fileio.RaltavioFileInput;

import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.TeamsChangedEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A competition driven through the controllers as the GUI drives them.
 */
public class CompetitionTest {

    /**
     * The rule gives each test a fresh folder for saved `.div` files and deletes it afterwards, so
     * tests that reuse the name "cup.div" never see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The series flags are ORed into one bit set that `newEvent` takes to pick the men's senior 3
     * m event.
     */
    static final int MEN_3M = SeriesBits.SERIES_MEN | SeriesBits.SERIES_SENIOR | SeriesBits.SERIES_3;
    /**
     * Each entry is one round's dive, so the array index is both the dive-list slot and the round
     * number, and the array length (six) is the number of rounds the two-phase test enters.
     */
    static final String[] DIVES = { "105B", "205B", "305B", "405B", "5233D", "107B" };

    /** A competition with two teams, three divers, seven judges and a men's 3 m event with dive lists. */
    public static CompetitionCtrl newCompetition() throws Exception {
        CompetitionCtrl cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
        Team[] teams = { cc.newTeam(), cc.newTeam() };
        teams[0].setName("Sharks");
        teams[1].setName("Dolphins");
        for (Team t : teams) {
            cc.getTeamCtrl().store(t);
        }
        Event event = cc.newEvent(EventType.NORMAL, cc.getDefaultRuleset(), MEN_3M);
        for (int i = 0; i < 7; i++) {
            // Judges alternate between the teams by `i % 2`, so judges 0, 2, 4 and 6 belong to
            // Sharks and 1, 3 and 5 to Dolphins.
            Judge j = cc.newJudge(teams[i % 2]);
            j.setFirstName("Judge");
            j.setLastName("J" + i);
            // Both `store` and `assignJudge` hand back the object to use from then on, so the
            // results are reassigned; judge i takes seat i of panel A, which fills seats 0 to 6.
            j = cc.getJudgeCtrl().store(j);
            event = cc.getEventCtrl().assignJudge(event, new JudgeAssign(JudgeAssign.Panel.A, i), j);
        }
        cc.commit();
        for (int i = 0; i < 3; i++) {
            Participant p = cc.newPtcpn(teams[i % 2]);
            p.setFirstName("Diver");
            p.setLastName("D" + i);
            // The three divers get 1990, 1991 and 1992 and alternate teams the same way the judges
            // do: D0 and D2 join Sharks, D1 joins Dolphins.
            p.setYearOfBirth(1990 + i);
            cc.getParticipantCtrl().store(p);
            Diver diver = cc.getEventCtrl().newDiver(event, false);
            // `setParticipant` returns the updated diver, and the dive lookups below must use that
            // returned diver.
            diver = cc.getDiverCtrl().setParticipant(diver, p, event);
            for (int n = 0; n < DIVES.length; n++) {
                Dive dive = cc.getDiveCtrl().getDive(diver, n);
                // as the dive list pane: the dive, then the event's height
                dive = cc.getDiveCtrl().setDive(dive, event, diver, DIVES[n]);
                cc.getDiveCtrl().setHeight(dive, event, diver, cc.getEventCtrl().getHeight(event));
            }
            // Each diver is committed on its own once its six dives and heights are set.
            cc.commit();
        }
        // The start order is random, so the tests reason from start positions and ranks, never
        // from which named diver comes first.
        cc.getEventCtrl().randomStartList(event);
        cc.commit();
        return cc;
    }

    /** Enters the awards of one round: each diver gets a different award from all judges. */
    public static void enterRound(CompetitionCtrl cc, Event event, int round) {
        for (Diver diver : cc.getEventCtrl().getStartList(event)) {
            Dive dive = cc.getDiveCtrl().getDive(diver, round);
            // With positions 1 to 3 the award comes out as 12, 14 and 16 half points; for example,
            // the third starter gets 10 + 2 * 3 = 16, which is 8.0.
            int award = 10 + 2 * diver.getPosition(); // half points: 6.0, 7.0, 8.0
            int[] awards = new int[event.getEventType().getMaxJudges()];
            // The array is as long as the event type's maximum judge count, but only the first
            // seven slots, matching the seven panel A judges, get the award; every other slot is
            // filled with 255.
            java.util.Arrays.fill(awards, 255);
            java.util.Arrays.fill(awards, 0, 7, award);
            cc.getDiveCtrl().setAwards(dive, event, diver, awards, 20, 0, true);
            // Committing after every diver records each dive separately, as entering awards one
            // dive at a time would.
            cc.commit();
        }
    }

    @Test
    public void competitionFromEntriesToResults() throws Exception {
        CompetitionCtrl cc = newCompetition();
        Event event = cc.getEvents().get(0);
        EventCtrl ec = cc.getEventCtrl();
        List<Diver> startList = ec.getStartList(event);
        assertEquals(3, startList.size());
        // the ruleset fills in the DD: 105B from 3 m is 2.4
        Dive first = cc.getDiveCtrl().getDive(startList.get(0), 0);
        assertEquals("2.4", DD.toString(first.getDd()));
        enterRound(cc, event, 0);
        List<Diver> results = ec.getResults(event);
        // the diver last in the start list got the highest awards: 8.0 * 3 * 2.4 = 57.60
        Diver best = results.get(0);
        // The best result goes to the diver at start position 3, because that position received
        // the 16-half-point awards.
        assertEquals(3, best.getPosition());
        assertEquals("1.", cc.getDiverCtrl().getRank(best));
        assertEquals("57.60", cc.getDiverCtrl().getResult(best));
        // Three divers get three distinct scores, so the last of the results is ranked third, with
        // no tie.
        assertEquals("3.", cc.getDiverCtrl().getRank(results.get(2)));
    }

    /** Saves a competition to a file and opens the file as the Open menu does. */
    static CompetitionCtrl saveAndLoad(CompetitionCtrl cc, File file) throws Exception {
        // The competition is written with its current contents; the loaded copy comes from a
        // separate manager, so nothing is shared with the original except the file.
        DCFile.save(cc, file, false);
        return new CompetitionManager(Raltavio.getInstance()).loadCompetition(file);
    }

    @Test
    public void savedCompetitionLoadsBack() throws Exception {
        CompetitionCtrl cc = newCompetition();
        Event event = cc.getEvents().get(0);
        enterRound(cc, event, 0);
        cc.getCompetition().setName("Open Cup");
        cc.store(cc.getCompetition());
        cc.commit();

        CompetitionCtrl loaded = saveAndLoad(cc, tmp.newFile("cup.div"));
        assertEquals("Open Cup", loaded.getCompetition().getName());
        // Matching uid and event primary key show the file keeps identities, not just values.
        assertEquals(cc.getCompetition().getUid(), loaded.getCompetition().getUid());
        assertEquals(2, loaded.getTeams().size());
        assertEquals(7, loaded.getJudges().size());
        assertEquals(3, loaded.getParticipants().size());
        Event event2 = loaded.getEvents().get(0);
        assertEquals(event.getPk(), event2.getPk());
        assertEquals(7, loaded.getEventCtrl().getJudgeCountA(event2));
        List<Diver> before = cc.getEventCtrl().getResults(event);
        List<Diver> after = loaded.getEventCtrl().getResults(event2);
        // The results lists are compared position by position, so both must be ordered the same
        // way for names and results to line up.
        for (int i = 0; i < before.size(); i++) {
            Diver a = before.get(i), b = after.get(i);
            assertEquals(cc.getDiverCtrl().getName(a), loaded.getDiverCtrl().getName(b));
            assertEquals(cc.getDiverCtrl().getResult(a), loaded.getDiverCtrl().getResult(b));
            assertEquals("105B", loaded.getDiveCtrl().getDiveString(event2, loaded.getDiveCtrl().getDive(b, 0)));
        }
        // the file keeps primary keys: new entities continue after them
        Team t = loaded.newTeam();
        // The two saved teams already hold keys, so a team created after loading must get a key
        // above 2.
        assertTrue(t.getPk() > 2);
    }

    @Test
    public void twoPhaseEventMovesQualifiersToFinal() throws Exception {
        CompetitionCtrl cc = newCompetition();
        EventCtrl ec = cc.getEventCtrl();
        Event event = ec.setCompType(cc.getEvents().get(0), 1); // preliminary and final
        event = ec.setPropertyValue(event, 9, 2); // two qualifiers
        cc.commit();
        // All six rounds are entered, so the preliminary's results are complete before `nextPhase`
        // builds the final from them.
        for (int round = 0; round < DIVES.length; round++) {
            enterRound(cc, event, round);
        }
        ec.nextPhase(event);
        cc.commit();

        Event fin = ec.getEventPhase(event, EventFormat.PHASE_FINAL);
        assertNotNull(fin);
        List<Participant> finalists = ec.getParticipants(fin);
        // The qualifier property set to 2 lets exactly the top two of the preliminary results
        // through, and the loop below checks that they are those two.
        assertEquals(2, finalists.size());
        List<Diver> results = ec.getResults(event);
        for (int i = 0; i < 2; i++) {
            assertTrue(finalists.contains(cc.getDiverCtrl().getParticipant(results.get(i))));
        }

        // the full results of a final whose divers were removed list the preliminary's divers
        for (Diver diver : ec.getDivers(fin)) {
            ec.remove(diver, false);
        }
        cc.commit();
        // All three divers from the preliminary are listed, not just the two finalists.
        assertEquals(3, ec.getFullResults(fin).size());
    }

    /** A second controller connects to the competition that its manager created or loaded. */
    @Test
    public void connectOpensTheManagersCompetition() throws Exception {
        CompetitionManager manager = new CompetitionManager(Raltavio.getInstance());
        CompetitionCtrl cc = manager.newCompetition();
        cc.getCompetition().setName("Open Cup");
        cc.store(cc.getCompetition());
        cc.commit();
        // `connect` hands back a controller for the competition the manager holds, and it sees the
        // name committed through the first controller.
        assertEquals("Open Cup", manager.connect().getCompetition().getName());
        File file = tmp.newFile("cup.div");
        DCFile.save(cc, file, false);
        CompetitionManager loader = new CompetitionManager(Raltavio.getInstance());
        loader.loadCompetition(file);
        // The same holds when the manager got its competition from `loadCompetition` rather than
        // `newCompetition`.
        assertEquals("Open Cup", loader.connect().getCompetition().getName());
    }

    @Test
    public void importsParticipantsFromAnotherCompetitionFile() throws Exception {
        File file = tmp.newFile("source.div");
        DCFile.save(newCompetition(), file, false);

        CompetitionCtrl cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
        Team sharks = cc.newTeam();
        sharks.setName("Sharks");
        cc.getTeamCtrl().store(sharks);
        Event event = cc.newEvent(EventType.NORMAL, cc.getDefaultRuleset(), MEN_3M);
        cc.commit();

        // as ImportPtcpnsAction: open the file, review the import set, import
        CompetitionCtrl from = new CompetitionManager(Raltavio.getInstance()).loadCompetition(file);
        ImportSet is = cc.findImportSet(from);
        cc.importData(from, is);
        cc.commit();

        assertEquals(2, cc.getTeams().size()); // Sharks matched by name, Dolphins added
        assertEquals(3, cc.getParticipants().size());
        assertEquals(7, cc.getJudges().size());
        List<Diver> divers = cc.getEventCtrl().getDivers(event);
        assertEquals(3, divers.size());
        for (Diver diver : divers) {
            Participant p = cc.getDiverCtrl().getParticipant(diver);
            assertNotNull(p);
            // A participant carries the local Sharks key exactly when its team is named Sharks, so
            // imported Sharks divers are attached to the existing team rather than to a duplicate.
            assertEquals("Sharks".equals(cc.getParticipantCtrl().getTeam(p).getName()),
                p.getTeamPk().equals(sharks.getPk()));
            // Dive lists come along with the divers: slot 1 holds `DIVES[1]`.
            assertEquals("205B", cc.getDiveCtrl().getDiveString(event, cc.getDiveCtrl().getDive(diver, 1)));
        }

        // imported again: a diver removed after the import set was found is entered anew
        is = cc.findImportSet(from);
        cc.getEventCtrl().remove(divers.get(0), false);
        cc.commit();
        cc.importData(from, is);
        cc.commit();
        // The diver removed after the import set was found is entered again, bringing the count
        // back to three.
        assertEquals(3, cc.getEventCtrl().getDivers(event).size());
    }

    @Test
    public void eventPropertiesDefaultToTheRulesetsValues() throws Exception {
        CompetitionCtrl cc = newCompetition();
        EventCtrl ec = cc.getEventCtrl();
        Event event = cc.getEvents().get(0);
        Event other = cc.newEvent(EventType.NORMAL, cc.getDefaultRuleset(), MEN_3M);
        cc.commit();
        // 4 is the property id that the test calls `threeJudgeMode`.
        final int threeJudgeMode = 4;
        assertEquals(Boolean.TRUE, ec.getCompAPIPropertyValue(event, threeJudgeMode)); // FINA's default

        event = ec.setPropertyValue(event, threeJudgeMode, false);
        cc.commit();
        ec.setPropertyValue(event, threeJudgeMode, true);
        // Rolling back discards the uncommitted `true`, so the committed `false` must survive.
        cc.rollback();
        // the stored row is found by event and id; the other event keeps the default
        assertEquals(Boolean.FALSE, ec.getCompAPIPropertyValue(event, threeJudgeMode));
        assertEquals(Boolean.TRUE, ec.getCompAPIPropertyValue(other, threeJudgeMode));
        // The per-event override is written to the file and read back for the same event key.
        CompetitionCtrl loaded = saveAndLoad(cc, tmp.newFile("props.div"));
        assertEquals(Boolean.FALSE, loaded.getEventCtrl().getCompAPIPropertyValue(event, threeJudgeMode));
    }

    @Test
    public void competitionFromAnOlderFileKeepsItsFormat() throws Exception {
        CompetitionCtrl cc = newCompetition();
        File file = tmp.newFile("old.div");
        // The save targets the older `RALTAVIO_5` format, so loading goes through the old-format
        // path, which marks the competition it returns.
        DCFile.save(cc, DCFile.Version.RALTAVIO_5, file, false);
        CompetitionCtrl loaded = new CompetitionManager(Raltavio.getInstance()).loadCompetition(file);
        assertTrue(loaded.getCompetition().isLoadedFromOldFileFormat());
        // `Locale.ROOT` makes the date text independent of the machine's locale, so the two
        // formatted dates compare exactly.
        assertEquals(cc.getCompetition().getDate(java.util.Locale.ROOT), loaded.getCompetition().getDate(java.util.Locale.ROOT));
        Event event = loaded.getEvents().get(0);
        assertEquals(7, loaded.getEventCtrl().getJudgeCountA(event));
        assertEquals(3, loaded.getEventCtrl().getStartList(event).size());
    }

    @Test
    public void exportsCompetitionAsXml() throws Exception {
        CompetitionCtrl cc = newCompetition();
        enterRound(cc, cc.getEvents().get(0), 0);
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().newDocument();
        cc.export(doc);
        java.io.StringWriter xml = new java.io.StringWriter();
        // An identity transformer serializes the DOM so the test can search the XML as text.
        javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
            new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(xml));
        assertTrue(xml.toString().contains("<name value=\"Sharks\"/>"));
        // The export contains the 57.60 that round 0 gives the diver at start position 3.
        assertTrue(xml.toString().contains("<final-result value=\"57.60\"/>"));
    }

    @Test
    public void commitNotifiesListenersAndRollbackUndoes() throws Exception {
        CompetitionCtrl cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
        List<CompetitionDataEvent> seen = new java.util.ArrayList<>();
        // The listener is handed a collection of events on each notification, and `addAll` keeps
        // every one of them.
        cc.addCompetitionDataListener(seen::addAll);
        cc.newTeam();
        cc.rollback();
        assertEquals(0, cc.getTeams().size());
        // Rollback undoes the new team and sends no events; listeners are only notified at commit.
        assertTrue(seen.isEmpty());
        cc.newTeam();
        cc.commit();
        assertEquals(1, cc.getTeams().size());
        // The commit reports the added team as a `TeamsChangedEvent`.
        assertTrue(seen.stream().anyMatch(e -> e instanceof TeamsChangedEvent));
    }

    /** A file whose block is cut short is refused; the loader does not hang. */
    @Test(timeout = 10000, expected = InvalidFileException.class)
    public void fileWithTruncatedBlockIsRefused() throws Exception {
        // The array holds ten leading bytes for the version header, a four-byte block header and
        // ten body bytes, far fewer than the declared block length.
        byte[] file = new byte[10 + 4 + 10];
        System.arraycopy(DCFile.Version.RALTAVIO_6.header, 0, file, 0, 8);
        file[10] = 0x12; // a block the loader skips,
        file[11] = 0x34;
        file[13] = 100;  // 100 bytes long, but only 10 follow
        new CompetitionManager(Raltavio.getInstance()).loadCompetition(new ByteArrayInputStream(file));
    }

    /** An old file's 8-byte dive carries its max award and penalty; an empty first name formats short. */
    @Test
    public void oldDiveBlockAndEmptyFirstName() throws Exception {
        byte[] file = new byte[10 + 4 + 8 + 4];
        System.arraycopy(DCFile.Version.RALTAVIO_6.header, 0, file, 0, 8);
        byte[] block = { (byte) 0xDE, 0x01, 0, 8, // DIVE_DATA_OLD, 8 bytes:
            2, 0x11, 2, 0, 0, 0x31, 14, 4,        // done, 101A, 3 m, DD, max 7.0, penalty 2.0
            (byte) 0xFF, (byte) 0xFF, 0, 0 };     // END
        System.arraycopy(block, 0, file, 10, block.length);
        // A `DiveLoader` reads a single dive block straight from the stream into an empty `Dive`,
        // without building a competition.
        Dive dive = new DiveLoader(null).load(new RaltavioFileInput(new ByteArrayInputStream(file)), new Dive());
        assertEquals(14, dive.getAwMaxAward());
        assertEquals(4, dive.getAwPenalty());
        // `trim` removes whatever padding the format leaves where the first name would be, so only
        // the last name is compared.
        assertEquals("Smith", NameFormat.valueOf(8).formatName("", "Smith").trim());
    }
}
