/*
 * Runs the whole program once for all tests in a temporary home, loads a saved competition with
 * one event and one participant into a tab, and then drives its buttons, popups and dialogs.
 * Clicks are queued with SwingUtilities.invokeLater, and results are polled with waitFor and read
 * through onEDT, so the test thread never blocks on a window the click opens. All tests share the
 * program, the tab and its competition, so changes made by one test, such as imported
 * participants, remain for the others.
 */
package raltavio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static raltavio.gui.ProgramTest.find;
import static raltavio.gui.ProgramTest.onEDT;
import static raltavio.gui.ProgramTest.waitFor;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.EventType;
import raltavio.raltavio.SeriesBits;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.fileio.DCFile;
import raltavio.swing.Table;

/**
 * Edits a competition in the running program: Check events, Import participants and New event from the Events pop-up.
 */
public class CompetitionEditingTest {

    private static File home;
    private static Thread program;
    private static CompetitionTab tab;

    @BeforeClass
    public static void startProgram() throws Exception {
        // user.home is pointed at a fresh temporary directory, so whatever the program writes
        // under the home directory lands there.
        home = Files.createTempDirectory("raltavio-test").toFile();
        System.setProperty("user.home", home.getPath());
        // The update address is a file URI under that directory rather than a network address.
        System.setProperty("raltavio.gui.updateAddress", new File(home, "none").toURI().toString());
        program = ProgramTest.launch();
        // Waits until the GUI instance and main window exist and the frame is showing, reading
        // isShowing on the event thread.
        waitFor(() -> RaltavioGUI.INSTANCE != null && RaltavioGUI.getMainWindow() != null
            && onEDT(() -> RaltavioGUI.getMainWindow().getFrame().isShowing()));
        // one event without a start list and a participant, loaded as Load does
        File file = new File(home, "editing.div");
        onEDT(() -> {
            RaltavioGUI.INSTANCE.configureRulesets();
            CompetitionCtrl cc = new CompetitionManager(RaltavioGUI.getRaltavio()).newCompetition();
            cc.getCompetition().setName("Editing cup");
            cc.store(cc.getCompetition());
            // The series is a bit set: the women, senior and SERIES_3 flags ORed together.
            cc.newEvent(EventType.NORMAL, cc.getDefaultRuleset(),
                SeriesBits.SERIES_WOMEN | SeriesBits.SERIES_SENIOR | SeriesBits.SERIES_3);
            Participant p = cc.newPtcpn();
            p.setLastName("Virtanen");
            cc.getParticipantCtrl().store(p);
            cc.commit();
            DCFile.save(cc, file, false);
            RaltavioGUI.getMainWindow().loadCompetition(file);
            // Every test works on this tab.
            tab = RaltavioGUI.getMainWindow().getCurrentCompetitionTab();
            return null;
        });
    }

    @AfterClass
    public static void quit() throws Exception {
        ProgramTest.quit(program, home);
    }

    @Test
    public void checkEventsTableShowsWholeColumnHeaders() throws Exception {
        // invokeLater returns at once, so the test thread can poll while the click runs and any
        // window it opens stays up.
        SwingUtilities.invokeLater(() -> find(tab, AbstractButton.class, CheckEventsAction.INSTANCE).doClick());
        waitFor(() -> onEDT(() -> findShowing(EventCheckPanel.class, null)) != null);
        Table table = onEDT(() -> find(findShowing(EventCheckPanel.class, null), Table.class, null));
        // One row, for the single event made at start.
        assertEquals(1, table.getRowCount());
        for (int col = 2; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            // This is the width the header renderer wants for the column's title; row -1 asks for
            // a header cell.
            int headerWidth = onEDT(() -> table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(
                table, column.getHeaderValue(), false, false, -1, 0).getPreferredSize().width);
            assertTrue(column.getHeaderValue().toString(), column.getPreferredWidth() >= headerWidth);
        }
    }

    @Test
    public void importParticipantsFromSavedCompetition() throws Exception {
        // A second competition with one participant, saved to its own file and closed, serves as
        // the import source.
        File source = new File(home, "source.div");
        onEDT(() -> {
            CompetitionManager manager = new CompetitionManager(RaltavioGUI.getRaltavio());
            CompetitionCtrl cc = manager.newCompetition();
            Participant p = cc.newPtcpn();
            p.setLastName("Holm");
            cc.getParticipantCtrl().store(p);
            cc.commit();
            DCFile.save(cc, source, false);
            manager.closeAll();
            return null;
        });
        SwingUtilities.invokeLater(() -> find(tab, AbstractButton.class, ImportPtcpnsAction.INSTANCE).doClick());
        ProgramTest.chooseFile(source);
        waitFor(() -> onEDT(() -> findShowing(AbstractButton.class, "Import")) != null);
        SwingUtilities.invokeLater(() -> findShowing(AbstractButton.class, "Import").doClick());
        waitFor(() -> onEDT(() -> findShowing(AbstractButton.class, "Close")) != null);
        SwingUtilities.invokeLater(() -> findShowing(AbstractButton.class, "Close").doClick());
        // Two participants: the one made at start plus the imported one.
        assertEquals(2, (int) onEDT(() -> tab.getCompetitionCtrl().getParticipants().size()));
        assertNull(onEDT(() -> findShowing(AbstractButton.class, "Close")));
    }

    @Test
    public void eventsPopupIsClosedWhileItsNewEventDialogIsUp() throws Exception {
        SwingUtilities.invokeLater(() -> find(tab, AbstractButton.class, "Events").doClick());
        waitFor(() -> onEDT(() -> findShowing(EventSelectPopup.class, null)) != null);
        SwingUtilities.invokeLater(() -> find(findShowing(EventSelectPopup.class, null), AbstractButton.class, "New event...").doClick());
        waitFor(() -> onEDT(() -> findShowing(NewEventDialog.class, null)) != null);
        // Checked only once the dialog shows, so the popup is seen closed while the dialog is up.
        assertNull(onEDT(() -> findShowing(EventSelectPopup.class, null)));
        SwingUtilities.invokeLater(() -> find(findShowing(NewEventDialog.class, null), AbstractButton.class, "Cancel").doClick());
        // Cancelling and waiting for the dialog to disappear leaves no window that later tests
        // could find.
        waitFor(() -> onEDT(() -> findShowing(NewEventDialog.class, null)) == null);
    }

    /**
     * Searches each showing window in Window.getWindows order and returns the first match from
     * find, or null when none is showing. waitFor calls poll it until it gives non-null or null.
     */
    private static <T extends Component> T findShowing(Class<T> type, Object key) {
        for (Window w : Window.getWindows()) {
            T found = w.isShowing() ? find(w, type, key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
