/*
 * Drives the whole GUI program inside this JVM. startProgram prepares a temporary user folder, a
 * local update file, a competition file and two old log files, then launches the program once for
 * every test in the class; quit stops it through QuitAction and deletes the folder. All tests
 * share that one running program and its static state, so competitions opened by one test stay
 * open as tabs for the next. Swing calls go through onEDT, which blocks until the event thread has
 * run them, or through invokeLater wherever a click may open a modal dialog; waitFor then polls
 * until the dialog or result appears. launch, find, onEDT, waitFor, quit and saveOneDiverEvent are
 * also used by PrintingTest and ResultsDevicesTest.
 */
package raltavio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raltavio.gui.ext.Module;
import raltavio.gui.io.DriverManager;
import raltavio.gui.prt.Printer;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.Raltavio;
import raltavio.raltavio.EventType;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.SeriesBits;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.fileio.DCFile;
import raltavio.swing.TextField;

/**
 * Runs the program as {@link Launcher} starts it, with a temporary user folder and the competition file argument, in
 * the program folder that the build lays out (modules/ holds the plug-ins).
 */
public class ProgramTest {

    /**
     * Set as user.home; the program's .raltavio settings folder and every file the tests write are
     * created under it.
     */
    private static File home;
    private static File cmdLineFile;
    private static File oldLog;
    private static File recentLog;
    private static Thread program;
    /**
     * Holds the Throwable thrown by Launcher.start on the program thread. It is shared by every
     * launch call, including those from the other test classes.
     */
    private static final AtomicReference<Throwable> startFailure = new AtomicReference<Throwable>();

    @BeforeClass
    public static void startProgram() throws Exception {
        home = Files.createTempDirectory("raltavio-test").toFile();
        // Must be set before the core writes the competition and before launch, so that all
        // settings are read and written in the temporary folder.
        System.setProperty("user.home", home.getPath());
        // the update check reads a file on this machine
        File update = new File(home, "update.properties");
        try (Writer w = new FileWriter(update)) {
            w.write("updated=19700101\n");
        }
        System.setProperty("raltavio.gui.updateAddress", update.toURI().toString());

        // a competition file written by the core, given on the command line
        CompetitionManager manager = new CompetitionManager(Raltavio.getInstance());
        // The core writes this file alone, before the GUI exists; closeAll releases the manager's
        // competitions so that the program later opens the file itself.
        CompetitionCtrl cc = manager.newCompetition();
        Competition comp = cc.getCompetition();
        comp.setName("Command line cup");
        cc.store(comp);
        cc.commit();
        cmdLineFile = new File(home, "cmdline.div");
        DCFile.save(cc, cmdLineFile, false);
        manager.closeAll();

        // log files of earlier starts: the one older than 90 days goes
        File userDir = new File(home, ".raltavio");
        userDir.mkdirs();
        oldLog = new File(userDir, "raltavio.log.20200101-120000");
        recentLog = new File(userDir, "raltavio.log.20991231-120000");
        oldLog.createNewFile();
        recentLog.createNewFile();
        // Only the old log's modification time is moved back, to 100 days before now; the recent
        // log keeps the current time, and the log test expects only the old one to be gone.
        oldLog.setLastModified(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);

        program = launch(cmdLineFile.getPath());
        // The wait ends either when the start fails or when the command-line competition shows as
        // a tab, so the assertion reports a start failure instead of a timeout.
        waitFor(() -> startFailure.get() != null || findTab("Command line cup") != null);
        assertNull(startFailure.get());
    }

    @AfterClass
    public static void quit() throws Exception {
        // Quit runs on the event thread; join waits at most 20 seconds for Launcher.start to
        // return on the program thread.
        SwingUtilities.invokeLater(QuitAction::quit);
        program.join(20000);
        assertFalse("program still running after Quit", program.isAlive());
        // The config is read as ISO-8859-1 after the program has stopped, and must hold the update
        // check turned off, the value the settings test's click leaves behind.
        assertTrue(new String(Files.readAllBytes(new File(home, ".raltavio/raltavio.config").toPath()), "ISO-8859-1")
            .contains("updates.check=false"));
        // Paths sorted in reverse order put each file before the folder that holds it, so every
        // folder is already empty when it is deleted.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    @Test
    public void mainWindowOpensWithMenusWelcomeTabAndPlugins() throws Exception {
        JFrame frame = RaltavioGUI.getMainWindow().getFrame();
        assertTrue(frame.isShowing());
        JMenuBar menuBar = frame.getJMenuBar();
        assertEquals(2, menuBar.getMenuCount());
        assertEquals("File", menuBar.getMenu(0).getText());
        assertEquals("Help", menuBar.getMenu(1).getText());
        assertNotNull(menuItem(menuBar.getMenu(0), "New competition"));
        assertNotNull(menuItem(menuBar.getMenu(1), "Manual"));
        // find searches depth first, so this returns the first tabbed pane in the frame; its first
        // tab must be the welcome pane.
        JTabbedPane tabs = onEDT(() -> find(frame, JTabbedPane.class, null));
        assertTrue(tabs.getComponentAt(0) instanceof WelcomePane);

        // plug-ins from modules/: rulesets, printers, device drivers
        onEDT(() -> {
            // Rulesets are configured on the event thread before the modules and rulesets are
            // checked.
            RaltavioGUI.INSTANCE.configureRulesets();
            return null;
        });
        // Counts modules per kind in the order ruleset, printer, io; a module with several kinds
        // is counted once in each.
        int[] content = new int[3];
        for (Module module : RaltavioGUI.INSTANCE.getExtensionManager().getModules()) {
            content[0] += module.hasContent("ruleset") ? 1 : 0;
            content[1] += module.hasContent("printer") ? 1 : 0;
            content[2] += module.hasContent("io") ? 1 : 0;
        }
        // Comparing the Arrays.toString text puts all three counts into one failure message.
        assertEquals("ruleset, printer and io modules", "[5, 1, 4]", Arrays.toString(content));
        assertFalse(RaltavioGUI.INSTANCE.getSeriesRulesets().isEmpty());
        assertFalse(onEDT(Printer::getPrinters).isEmpty());
        assertFalse(onEDT(() -> DriverManager.getInstance().getDrivers()).isEmpty());
        assertFalse(onEDT(() -> DriverManager.getInstance().getIODrivers()).isEmpty());
    }

    @Test
    public void logGoesToNewFileAndOldLogsAreRemoved() {
        File log = new File(RaltavioGUI.INSTANCE.getLogFileName());
        // The log lies directly in the user settings folder, already has content, and the cleanup
        // at start removed only the aged log.
        assertEquals(new File(home, ".raltavio"), log.getParentFile());
        assertTrue(log.getName().startsWith("raltavio.log."));
        assertTrue(log.length() > 0);
        assertFalse(oldLog.exists());
        assertTrue(recentLog.exists());
    }

    @Test
    public void competitionFileOnCommandLineOpens() throws Exception {
        CompetitionTab tab = findTab("Command line cup");
        assertNotNull(tab);
        // The tab keeps the path that was given as the launch argument.
        assertEquals(cmdLineFile, tab.getFile());
    }

    @Test
    public void newCompetitionOpensTabAndSaveWritesFileThatLoadReadsBack() throws Exception {
        JMenu fileMenu = RaltavioGUI.getMainWindow().getFrame().getJMenuBar().getMenu(0);
        // The tab count before the click lets the wait detect the one new tab, whatever tabs
        // earlier tests left open.
        int before = competitionTabs().size();
        click(menuItem(fileMenu, "New competition"));
        waitFor(() -> competitionTabs().size() == before + 1);
        CompetitionTab tab = onEDT(() -> RaltavioGUI.getMainWindow().getCurrentCompetitionTab());
        // A new competition has no file until it is first saved.
        assertNull(tab.getFile());

        onEDT(() -> {
            Competition comp = tab.getCompetition();
            comp.setName("Saved cup");
            tab.getCompetitionCtrl().store(comp);
            // The name is stored through the controller and committed through the tab, so the
            // saved file carries it and the tab can be found by it later.
            tab.commit();
            return null;
        });
        // Save of a new competition asks for the file
        File saved = new File(home, "saved.div");
        // Menu clicks are queued with invokeLater because Save opens a modal file chooser, which
        // would block an invokeAndWait call; chooseFile then answers it from this thread.
        click(menuItem(fileMenu, "Save"));
        chooseFile(saved);
        waitFor(() -> saved.equals(tab.getFile()));
        assertTrue(saved.length() > 0);

        // Closing the tab first means the later find can only succeed through Load reading the
        // file back.
        click(menuItem(fileMenu, "Close competition"));
        waitFor(() -> findTab("Saved cup") == null);

        // Load is a submenu of the File menu; its "Load..." item opens the file chooser.
        click(menuItem((JMenu) menuItem(fileMenu, "Load"), "Load..."));
        chooseFile(saved);
        waitFor(() -> findTab("Saved cup") != null);
        assertEquals(saved, findTab("Saved cup").getFile());
    }

    @Test
    public void printSavesReportAsPdf() throws Exception {
        click(menuItem(RaltavioGUI.getMainWindow().getFrame().getJMenuBar().getMenu(0), "New competition"));
        waitFor(() -> onEDT(() -> RaltavioGUI.getMainWindow().getCurrentCompetitionTab()) != null);
        CompetitionTab tab = onEDT(() -> RaltavioGUI.getMainWindow().getCurrentCompetitionTab());
        // The print button is found by its Action, PrintCompetitionAction.INSTANCE, which find
        // compares by identity.
        SwingUtilities.invokeLater(() -> find(tab, AbstractButton.class, PrintCompetitionAction.INSTANCE).doClick());
        waitFor(() -> onEDT(() -> find(tab, PrintPanel.class, null)) != null);
        PrintPanel panel = onEDT(() -> find(tab, PrintPanel.class, null));
        onEDT(() -> {
            ((JComboBox<?>) find(panel, JComboBox.class, "printpanel.prtto")).setSelectedItem(Printer.PublishAction.SAVE);
            JComboBox<?> format = (JComboBox<?>) find(panel, JComboBox.class, "printpanel.format");
            // The loop does not stop at the first match, so the last format whose text starts with
            // PDF ends up selected.
            for (int i = 0; i < format.getItemCount(); i++) {
                if (format.getItemAt(i).toString().startsWith("PDF")) {
                    format.setSelectedIndex(i);
                }
            }
            return null;
        });
        File pdf = new File(home, "results.pdf");
        SwingUtilities.invokeLater(() -> find(panel, AbstractButton.class, "Print").doClick());
        chooseFile(pdf);
        waitFor(() -> pdf.length() > 0);
        // Only the first four bytes are compared, read as ISO-8859-1; a PDF file begins with %PDF.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
    }

    @Test
    public void resultsInputAcceptsAwardsAndScoresTheDive() throws Exception {
        // an event with seven judges and one diver, written by the core and loaded as Load does
        File file = new File(home, "results.div");
        CompetitionTab tab = loadOneDiverEvent("Results cup", 7, file);
        ResultsInputPanel panel = openResultsInput(tab);
        // no event shows before one is picked (the one pick opens it)
        assertEquals(-1, (int) onEDT(() -> find(panel, JComboBox.class, "resio.event").getSelectedIndex()));
        onEDT(() -> {
            ((JComboBox<?>) find(panel, JComboBox.class, "resio.event")).setSelectedIndex(0);
            return null;
        });
        // seven judges give 7 (as typed, then Enter), then Accept
        onEDT(() -> {
            // typeAwards sets each enabled award field to 7 and posts an action event as Enter
            // does; the count of 7 shows that one field per judge was enabled.
            int typed = typeAwards(panel, "7");
            assertEquals(7, typed);
            find(panel, AbstractButton.class, "Accept").doClick();
            return null;
        });
        CompetitionCtrl cc = tab.getCompetitionCtrl();
        Diver diver = onEDT(() -> cc.getEventCtrl().getStartList(cc.getEvents().get(0)).get(0));
        // 105B from 3 m: DD 2.4; 3 middle awards of 7: 21 * 2.4
        assertEquals("50.40", onEDT(() -> cc.getDiverCtrl().getResult(diver)));
    }

    @Test
    public void resultsInputClearsEventWhoseJudgesBecomeInvalid() throws Exception {
        File file = new File(home, "judges.div");
        CompetitionTab tab = loadOneDiverEvent("Judges cup", 7, file);
        ResultsInputPanel panel = openResultsInput(tab);
        onEDT(() -> {
            ((JComboBox<?>) find(panel, JComboBox.class, "resio.event")).setSelectedIndex(0);
            return null;
        });
        // Called with null, typeAwards only counts the enabled award fields: seven before the
        // change.
        assertEquals(7, (int) onEDT(() -> typeAwards(panel, null)));
        // the seventh judge leaves the panel (six judges do not judge an event), then the event is changed
        onEDT(() -> {
            CompetitionCtrl cc = tab.getCompetitionCtrl();
            // Assigning null at position 6 of panel A removes the seventh judge; assignJudge
            // returns the changed event, which is renamed, stored and committed so the panel sees
            // the change.
            Event event = cc.getEventCtrl().assignJudge(cc.getEvents().get(0), new JudgeAssign(JudgeAssign.Panel.A, 6), null);
            event.setPhaseName("Final");
            cc.getEventCtrl().store(event);
            tab.commit();
            return null;
        });
        // After the commit the panel has dropped its event selection, and no award field is
        // enabled.
        assertEquals(-1, (int) onEDT(() -> find(panel, JComboBox.class, "resio.event").getSelectedIndex()));
        assertEquals(0, (int) onEDT(() -> typeAwards(panel, null)));
        // The file is rewritten and the tab marked unchanged, so quitting at the end of the class
        // finds nothing to ask about.
        saveUnchanged(tab, file);
    }

    @Test
    public void copyDivesCopiesTheDiveListShown() throws Exception {
        File file = new File(home, "copy.div");
        CompetitionTab tab = loadOneDiverEvent("Copy cup", 5, file);
        // a preliminary with a final: the diver's final dive list starts with 101A, the preliminary one with 105B
        DiverProps props = onEDT(() -> {
            CompetitionCtrl cc = tab.getCompetitionCtrl();
            Event event = cc.getEventCtrl().setCompType(cc.getEvents().get(0), 1);
            Diver diver = cc.getEventCtrl().getStartList(event).get(0);
            DiveList fin = cc.getDiverCtrl().getDiveList(diver, 65535);
            // The first dive of the second dive list is set to 101A, while saveOneDiverEvent gave
            // the first list 105B.
            cc.getDiveCtrl().setDive(cc.getDiveCtrl().getDive(fin, 0), event, diver, "101A");
            tab.commit();
            tab.openDiverEditor(event, diver);
            return find(tab, DiverProps.class, null);
        });
        onEDT(() -> {
            JComboBox<?> lists = find(props, JComboBox.class, "diverprops.divelist");
            // The diver editor offers two dive lists; picking index 1 makes the first dive field
            // show 101A.
            assertEquals(2, lists.getItemCount());
            lists.setSelectedIndex(1);
            return null;
        });
        assertEquals("101A", onEDT(() -> find(props, TextField.class, "diverprops.dive1").getText()));
        onEDT(() -> {
            find(tab, AbstractButton.class, "Copy dives").doClick();
            return null;
        });
        // Copy dives puts a DivesTransferable on the system clipboard; its first entry must come
        // from the list shown, not from the first list.
        DivesTransferable copied = (DivesTransferable) Toolkit.getDefaultToolkit().getSystemClipboard()
            .getData(DivesTransferable.FLAVOR);
        assertEquals("101A", copied.getDiveData()[0]);
        saveUnchanged(tab, file);
    }

    /** Writes a competition as {@link #saveOneDiverEvent} does, loads it as Load does and gives its tab. */
    static CompetitionTab loadOneDiverEvent(String compName, int judges, File file) throws Exception {
        // Writing and loading happen in one event-thread job; loadCompetition opens the tab, and
        // findTab then looks it up by name from the test thread.
        onEDT(() -> {
            saveOneDiverEvent(compName, judges, file);
            RaltavioGUI.getMainWindow().loadCompetition(file);
            return null;
        });
        return findTab(compName);
    }

    /** Opens results input by the tab's button and gives its panel. */
    private static ResultsInputPanel openResultsInput(CompetitionTab tab) throws Exception {
        // The click is queued on the event thread, and the wait polls until a results input panel
        // is inside the tab.
        SwingUtilities.invokeLater(() -> find(tab, AbstractButton.class, ResultsInputAction.INSTANCE).doClick());
        waitFor(() -> onEDT(() -> find(tab, ResultsInputPanel.class, null)) != null);
        return onEDT(() -> find(tab, ResultsInputPanel.class, null));
    }

    /** Saves the tab's competition to its file, so that Quit finds nothing unsaved. */
    private static void saveUnchanged(CompetitionTab tab, File file) throws Exception {
        onEDT(() -> {
            // DCFile.save writes the current state, and clearChanged with the same file clears the
            // tab's changed mark.
            DCFile.save(tab.getCompetitionCtrl(), file, false);
            tab.clearChanged(file);
            return null;
        });
    }

    /** Writes a competition with an event of {@code judges} judges and one diver with a dive list (on the EDT). */
    static void saveOneDiverEvent(String compName, int judges, File file) throws Exception {
        // Rulesets are configured before the new competition asks for its default ruleset.
        RaltavioGUI.INSTANCE.configureRulesets();
        CompetitionCtrl cc = new CompetitionManager(RaltavioGUI.getRaltavio()).newCompetition();
        cc.getCompetition().setName(compName);
        cc.store(cc.getCompetition());
        // The event's series is the bitwise OR of three SeriesBits flags.
        Event event = cc.newEvent(EventType.NORMAL, cc.getDefaultRuleset(),
            SeriesBits.SERIES_MEN | SeriesBits.SERIES_SENIOR | SeriesBits.SERIES_3);
        // Each pass stores a new judge and assigns it to panel A at position i, from 0 to judges -
        // 1; assignJudge returns the changed event, so event is replaced every time.
        for (int i = 0; i < judges; i++) {
            Judge judge = cc.getJudgeCtrl().store(cc.newJudge());
            event = cc.getEventCtrl().assignJudge(event, new JudgeAssign(JudgeAssign.Panel.A, i), judge);
        }
        Participant ptcpn = cc.newPtcpn();
        ptcpn.setLastName("Diver");
        cc.getParticipantCtrl().store(ptcpn);
        // newDiver creates a diver in the event, and setParticipant binds the stored participant
        // to it.
        Diver diver = cc.getDiverCtrl().setParticipant(cc.getEventCtrl().newDiver(event, false), ptcpn, event);
        String[] dives = {"105B", "205B", "305B", "405B", "5233D", "107B"};
        for (int n = 0; n < dives.length; n++) {
            // Code n of the six goes into slot n of the diver's dive list, and each dive gets the
            // event's height.
            Dive dive = cc.getDiveCtrl().setDive(cc.getDiveCtrl().getDive(diver, n), event, diver, dives[n]);
            cc.getDiveCtrl().setHeight(dive, event, diver, cc.getEventCtrl().getHeight(event));
        }
        // The start list is drawn and everything committed before the save, so the file holds a
        // complete event.
        cc.getEventCtrl().randomStartList(event);
        cc.commit();
        DCFile.save(cc, file, false);
    }

    /** Types the award into each enabled award field (only counts them with no award); gives their count. */
    private static int typeAwards(Component c, String award) {
        int typed = 0;
        // Award fields are recognised by the simple class name AwardField on a TextField; disabled
        // ones are neither typed into nor counted.
        if (c instanceof TextField && c.getClass().getSimpleName().equals("AwardField") && c.isEnabled()) {
            if (award != null) {
                ((TextField) c).setText(award);
                ((TextField) c).postActionEvent();
            }
            typed++;
        }
        // The recursion walks all descendants and sums their counts, so nested award fields are
        // found at any depth.
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                typed += typeAwards(child, award);
            }
        }
        return typed;
    }

    @Test
    public void settingsChangeIsKeptAndNewUserRulesetIsSaved() throws Exception {
        JMenu fileMenu = RaltavioGUI.getMainWindow().getFrame().getJMenuBar().getMenu(0);
        click(menuItem(fileMenu, "Settings"));
        waitFor(() -> onEDT(() -> find(RaltavioGUI.getMainWindow().getFrame(), SettingsPane.class, null)) != null);
        onEDT(() -> {
            // The check_updates button is clicked once; the property must then read false.
            find(RaltavioGUI.getMainWindow().getFrame(), AbstractButton.class, "settings.check_updates").doClick();
            return null;
        });
        assertEquals("false", RaltavioGUI.getProp("updates.check"));

        newUserRuleset("Club rules");
        File rules = new File(home, ".raltavio/rules.xml");
        // Waits until rules.xml in the user folder exists and, read as UTF-8, contains the new
        // ruleset's name.
        waitFor(() -> rules.exists() && new String(Files.readAllBytes(rules.toPath()), "UTF-8").contains("Club rules"));
    }

    /** Opens File > User rulesets and makes a new ruleset of that name. */
    static void newUserRuleset(String name) throws Exception {
        click(menuItem(RaltavioGUI.getMainWindow().getFrame().getJMenuBar().getMenu(0), "User rulesets"));
        waitFor(() -> onEDT(() -> find(RaltavioGUI.getMainWindow().getFrame(), AbstractButton.class, "New ruleset...")) != null);
        // New ruleset opens a dialog, so the click is queued; the wait then finds the showing
        // window that holds the newRuleset.name field.
        SwingUtilities.invokeLater(() -> find(RaltavioGUI.getMainWindow().getFrame(), AbstractButton.class, "New ruleset...").doClick());
        AtomicReference<Window> dialog = new AtomicReference<Window>();
        waitFor(() -> onEDT(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, TextField.class, "newRuleset.name") != null) {
                    dialog.set(w);
                }
            }
            return dialog.get() != null;
        }));
        SwingUtilities.invokeLater(() -> {
            // Name and OK run together in one later event-thread job, after the dialog has shown.
            find(dialog.get(), TextField.class, "newRuleset.name").setText(name);
            find(dialog.get(), AbstractButton.class, "OK").doClick();
        });
    }

    /** Picks a file in the program's file chooser when it shows. */
    static void chooseFile(File file) throws Exception {
        AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Any showing window with a file chooser counts; if several show, the last one in
                // Window.getWindows order is kept.
                if (w.isShowing() && find(w, JFileChooser.class, null) != null) {
                    chooser.set(find(w, JFileChooser.class, null));
                }
            }
            return chooser.get() != null;
        });
        SwingUtilities.invokeLater(() -> {
            // setSelectedFile followed by approveSelection confirms that file as the user's choice
            // would.
            chooser.get().setSelectedFile(file);
            chooser.get().approveSelection();
        });
    }

    private static void click(JMenuItem item) {
        // invokeLater keeps a modal dialog opened by the item from blocking the caller.
        SwingUtilities.invokeLater(item::doClick);
    }

    private static JMenuItem menuItem(JMenu menu, String text) throws Exception {
        return onEDT(() -> {
            for (Component c : menu.getMenuComponents()) {
                // Only items with exactly that text match; separators and other components are
                // skipped, and null is returned if nothing matches.
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                    return (JMenuItem) c;
                }
            }
            return null;
        });
    }

    private static List<CompetitionTab> competitionTabs() throws Exception {
        return onEDT(() -> {
            // Only tabs holding a CompetitionTab are collected, in tab order, so the welcome pane
            // is left out.
            List<CompetitionTab> rv = new ArrayList<CompetitionTab>();
            JTabbedPane tabs = find(RaltavioGUI.getMainWindow().getFrame(), JTabbedPane.class, null);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (tabs.getComponentAt(i) instanceof CompetitionTab) {
                    rv.add((CompetitionTab) tabs.getComponentAt(i));
                }
            }
            return rv;
        });
    }

    private static CompetitionTab findTab(String compName) throws Exception {
        // Before the GUI exists there are no tabs, so this returns null instead of failing; the
        // start wait relies on that.
        if (RaltavioGUI.INSTANCE == null || RaltavioGUI.getMainWindow() == null) {
            return null;
        }
        for (CompetitionTab tab : competitionTabs()) {
            // The name is read on the event thread; the first tab with that name wins.
            if (compName.equals(onEDT(tab::getCompName))) {
                return tab;
            }
        }
        return null;
    }

    /** Starts the program as {@link Launcher} does, on a daemon thread; a start failure is kept in startFailure. */
    static Thread launch(String... args) {
        // Launcher.start runs on this thread, not on the event thread; any Throwable it throws is
        // kept in startFailure for the waiting test to report.
        Thread program = new Thread(() -> {
            try {
                Launcher.start(args);
            } catch (Throwable ex) {
                startFailure.set(ex);
            }
        });
        // As a daemon thread it does not keep the JVM alive if the program never stops.
        program.setDaemon(true);
        program.start();
        return program;
    }

    /** Finds a component of a type whose name, button text or action is {@code key} (any if null). */
    static <T extends Component> T find(Component c, Class<T> type, Object key) {
        // A component matches when it is of the type and the key is null, equals its name, or, for
        // a button, equals its text or is its very Action object. Children are searched depth
        // first in order, the first match wins, and null means none.
        if (type.isInstance(c) && (key == null || key.equals(c.getName())
                || c instanceof AbstractButton && (key.equals(((AbstractButton) c).getText())
                    || key == ((AbstractButton) c).getAction()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stops the program as Quit does and removes its temporary user folder. */
    static void quit(Thread program, File home) throws Exception {
        SwingUtilities.invokeLater(QuitAction::quit);
        program.join(20000);
        // Unlike the class's own quit, this one does not check that the thread has stopped before
        // deleting the folder.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    static <T> T onEDT(Callable<T> job) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // invokeAndWait blocks until the job has run and must not be called from the event thread
        // itself. An Exception from the job is rethrown on this thread; an Error such as a failed
        // assertion comes out of invokeAndWait wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(job.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms; after 30 seconds the assertion fails with "timed out". An exception
        // from the condition ends the wait at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
