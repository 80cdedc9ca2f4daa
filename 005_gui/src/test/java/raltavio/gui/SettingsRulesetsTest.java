/*
 * Starts the program with a home folder whose user folder holds a rules.xml defining one ruleset
 * with one series and a dive list rule, then checks through the diver editor that the rule is
 * applied. The program runs on its own thread. The test waits for the main window, opens a new
 * competition through the action, and then, on the event thread, builds an event from that ruleset
 * with one diver and opens the editor. Typed dives and the height field are read back from the
 * editor's fields, and the result of closePane shows whether the dive list is accepted.
 */
package raltavio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static raltavio.gui.ProgramTest.find;
import static raltavio.gui.ProgramTest.onEDT;
import static raltavio.gui.ProgramTest.waitFor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;

import javax.swing.SwingUtilities;

import org.junit.Test;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.EventType;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.swing.TextField;

/**
 * A user ruleset from the user folder's rules.xml, with a DCFL rule, used for an event: typed dives are kept and a
 * dive list that breaks the rule is refused.
 */
public class SettingsRulesetsTest {

    @Test
    public void userRulesetRefusesDiveListBreakingItsRule() throws Exception {
        // Each run gets its own temporary home, so the user folder starts out holding just the two
        // files written below.
        File home = Files.createTempDirectory("raltavio-test").toFile();
        File userDir = new File(home, ".raltavio");
        userDir.mkdirs();
        Files.write(new File(userDir, "raltavio.config").toPath(), "updates.check=false\n".getBytes("ISO-8859-1"));
        // The series id here is the one passed to newEvent below, with three rounds to match the
        // three dives typed later. The rule keeps the dives whose position is C and requires that
        // kept list to be empty.
        Files.write(new File(userDir, "rules.xml").toPath(), ("<rulesets xmlns='http://rulesets.example/ns/userrules'>"
            + "<ruleset uid='club' name='Club rules'><series type='NORMAL' id='70145' v='0' sys='0' phase='0'"
            + " name='Juniors' rounds='3'><diveListRule expr='dives.filter({this.details.position = \"C\"}).empty'"
            + " descr='No tuck dives'/></series></ruleset></rulesets>").getBytes(StandardCharsets.UTF_8));
        // Set before launch so the program started next finds the folder written above.
        System.setProperty("user.home", home.getPath());
        Thread program = ProgramTest.launch();
        try {
            waitFor(() -> RaltavioGUI.INSTANCE != null && onEDT(RaltavioGUI::getMainWindow) != null);
            SwingUtilities.invokeLater(() -> NewCompetitionAction.INSTANCE.actionPerformed(
                new ActionEvent(RaltavioGUI.getMainWindow().getFrame(), ActionEvent.ACTION_PERFORMED, null)));
            waitFor(() -> onEDT(() -> RaltavioGUI.getMainWindow().getCurrentCompetitionTab()) != null);
            DiverProps props = onEDT(() -> {
                // configureRulesets is called before getUserRulesets is read. The file defines a
                // single ruleset, so index 0 is the club ruleset.
                RaltavioGUI.INSTANCE.configureRulesets();
                UserRuleset ruleset = RaltavioGUI.INSTANCE.getUserRulesets().getRulesets()[0];
                CompetitionTab tab = RaltavioGUI.getMainWindow().getCurrentCompetitionTab();
                CompetitionCtrl cc = tab.getCompetitionCtrl();
                cc.addUserRuleset(ruleset, false);
                // The event is made with the ruleset's name and the same series id as in
                // rules.xml.
                Event event = cc.newEvent(EventType.NORMAL, ruleset.getRuleset().getRulesetName(), 70145);
                Participant ptcpn = cc.newPtcpn();
                ptcpn.setLastName("Diver");
                cc.getParticipantCtrl().store(ptcpn);
                Diver diver = cc.getDiverCtrl().setParticipant(cc.getEventCtrl().newDiver(event, false), ptcpn, event);
                // Stores the new participant, diver and event before the editor is opened on them.
                tab.commit();
                tab.openDiverEditor(event, diver);
                return find(tab, DiverProps.class, null);
            });
            onEDT(() -> {
                type(props, "diverprops.dive1", "105C");
                type(props, "diverprops.dive2", "201A");
                type(props, "diverprops.dive3", "301B");
                assertEquals("105C", find(props, TextField.class, "diverprops.dive1").getText());
                assertEquals("3", find(props, TextField.class, "diverprops.height1").getText());
                // 105C is in position C, so the filter keeps one dive, the list is not empty, and
                // closing is refused.
                assertFalse(props.closePane());
                type(props, "diverprops.dive1", "105B");
                // With 105B no dive has position C, the filtered list is empty and the editor
                // closes.
                assertTrue(props.closePane());
                return null;
            });
        } finally {
            // Reverse order of the walked paths puts every file before the folder holding it, so
            // each folder is empty by the time it is deleted.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /** Types a text over the field's text as the user does, then Enter. */
    private static void type(Component root, String name, String text) {
        // selectAll and then replaceSelection swap out the whole text, so earlier input such as
        // 105C is gone. postActionEvent fires the field's action listeners, so they see the new
        // text as they would after Enter.
        TextField field = find(root, TextField.class, name);
        field.selectAll();
        field.replaceSelection(text);
        field.postActionEvent();
    }
}
