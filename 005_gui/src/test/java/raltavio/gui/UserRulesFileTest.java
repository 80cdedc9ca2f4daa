/*
 * Launches the program over a user folder whose rules.xml cannot be parsed, adds a ruleset during
 * the session, quits and then inspects the folder. It passes when some file there still holds the
 * original text unchanged and rules.xml now names the new ruleset, so saving must not overwrite
 * the old content without keeping a copy of it.
 */
package raltavio.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static raltavio.gui.ProgramTest.onEDT;
import static raltavio.gui.ProgramTest.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A rules.xml that the program cannot read: its rules are not lost, and a ruleset made in the session is saved. */
public class UserRulesFileTest {

    @Test
    public void unreadableRulesAreKeptAndNewRulesetIsSaved() throws Exception {
        File home = Files.createTempDirectory("raltavio-test").toFile();
        File userDir = new File(home, ".raltavio");
        userDir.mkdirs();
        Files.write(new File(userDir, "raltavio.config").toPath(), "updates.check=false\n".getBytes("ISO-8859-1"));
        // rules edited by hand, with the end tags missing
        String rules = "<rulesets xmlns='http://rulesets.example/ns/userrules'><ruleset uid='old' name='Old rules'>";
        Files.write(new File(userDir, "rules.xml").toPath(), rules.getBytes(StandardCharsets.UTF_8));
        System.setProperty("user.home", home.getPath());
        Thread program = ProgramTest.launch();
        try {
            waitFor(() -> RaltavioGUI.INSTANCE != null && onEDT(RaltavioGUI::getMainWindow) != null);
            ProgramTest.newUserRuleset("Club rules");
            // A count of one shows that the unreadable file added no rulesets and that the new one
            // was added.
            waitFor(() -> onEDT(() -> RaltavioGUI.INSTANCE.getUserRulesets().getRulesets().length == 1));
            SwingUtilities.invokeLater(QuitAction::quit);
            // The files are checked only after the program thread is done. join returns after at
            // most 20 seconds, and the next line fails if the thread is still alive.
            program.join(20000);
            assertFalse("program still running after Quit", program.isAlive());
            boolean oldRulesKept = false;
            // Any file name passes, as long as its bytes equal the original rules exactly; |=
            // keeps the flag true once a match is found.
            for (File f : userDir.listFiles()) {
                oldRulesKept |= rules.equals(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
            assertTrue("the unreadable rules are lost", oldRulesKept);
            assertTrue("the new ruleset is not saved", new String(Files.readAllBytes(new File(userDir, "rules.xml").toPath()),
                StandardCharsets.UTF_8).contains("Club rules"));
        } finally {
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
